/*
 * Hosts the game on a SurfaceView. It creates the render thread and the shared static CGame,
 * starts the thread on the first surface creation, and forwards key and touch events to it. Size
 * changes update the static scale and offsets that map a 480x320 layout onto the view. An exit
 * request either goes to the game as a message on the render loop's handler or shows an Android
 * dialog.
 */
package com.tencent.game.event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;

public class GameView extends SurfaceView implements
		GestureDetector.OnGestureListener, SurfaceHolder.Callback, View.OnTouchListener {
	/**
	 * Static, so every GameView shares one game; the constructor creates it only when none exists
	 * yet.
	 */
	static CGame game = null;
	public static float scaleX=1.0f;
	public static float scaleY=1.0f;
	public static int offsetX=0;
	public static int offsetY=0;
	public static float scale = 1.0f;
    Dialog exitDialog;
	CheckBox noAskCheckBox;
	// Set while the exit dialog shows; its two listeners clear it.
	boolean dialogShown = false;
	
	boolean started = false;
	private Handler handler = new GameViewHandler(this);
	private GameRenderThread gameLoop;
	private GestureDetector gestureDetector;
	Context context;

	@SuppressWarnings("deprecation")
	public GameView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		this.context = context;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		gameLoop = new GameRenderThread(this, holder, context, handler);
		if (game == null)
			game = new CGame(null, null, context, handler);

        // createDialog inflates its layout from context, so context must be set before this call.
        createDialog();
		setFocusable(true);
        setRunning(false);
        setLongClickable(true);
		setOnTouchListener(this);
		gestureDetector = new GestureDetector(this);
		gestureDetector.setIsLongpressEnabled(true);
	}

	public boolean isRunning() {
		// The running flag lives on CGame as a static; with no game it reads false and setRunning
		// does nothing.
		return game!= null ? CGame.running : false;
	}

	public void setRunning(boolean running) {
		if (game != null)
			CGame.running = running;
	}

    public void requestExit() {
        // When the game has its own exit menu, a message of type 8 is queued on the render loop's
        // handler instead of showing the dialog.
        if (CGame.hasInGameExitMenu()) {
            Message msg = gameLoop.getHandler().obtainMessage();
            Bundle data = new Bundle();
            data.putInt("msg_type", 8);
            msg.setData(data);
            gameLoop.getHandler().sendMessage(msg);
        }else
            showExitDialog();
    }

    private void createDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_exit, null);
        noAskCheckBox = view.findViewById(R.id.dialog_exit_no_ask);
        exitDialog = new AlertDialog.Builder(context).setIcon(R.drawable.app_icon)
                .setTitle(R.string.dialog_exit_game_title).setView(view)
                .setPositiveButton(R.string.dialog_exit_game_positive, new ExitDialogClickListener(this))
                .setNegativeButton(R.string.dialog_exit_game_negative, new DismissClickListener(this))
                .setOnCancelListener(new GameViewCancelListener(this)).create();
    }

    public void showExitDialog() {
        // The checkbox is only ever made visible here, and only when shouldShowCheckBox holds.
        if (noAskCheckBox != null) {
            if (shouldShowCheckBox())
                noAskCheckBox.setVisibility(View.VISIBLE);
        }
        exitDialog.show();
        setDialogShown(true);
    }

    void setDialogShown(boolean shown) {
        dialogShown = shown;
    }

    final boolean shouldShowCheckBox() {
        boolean shouldShow = false;
        // True only when CGame.recommendSecurityApp is set and the named package is absent; the
        // cast throws ClassCastException unless the context is a QQXL.
        if (CGame.recommendSecurityApp)
            shouldShow = !((QQXL) context).isPackageInstalled("com.tencent.qqpimsecure");
        return shouldShow;
    }

	public GameRenderThread getGameLoop() {
		return gameLoop;
	}

	public static CGame getGame() {
		return game;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return gameLoop.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return gameLoop.onKeyUp(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Losing window focus syncs the surface, as QQXL.onPause also does.
		if(!hasWindowFocus){
			gameLoop.syncSurface();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		gameLoop.onSurfaceSize(width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// started keeps the thread from being started a second time when the surface is created
		// again.
		if (!started) {
			gameLoop.start();
			started = true;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Fits a 480x320 layout into the view, centred on the longer axis. Example: 960x540 gives
	 * scaleX 2, scaleY 1.6875, scale 1.6875, drawn width 810, offsetX 75. When the ratios match,
	 * both offsets are 0.
	 */
	void updateScale(int currentWidth,int currentHeight){		
		scaleX = (float)currentWidth / CGame.SCREEN_W;
		scaleY = (float)currentHeight / CGame.SCREEN_H;
		scale = scaleX;
		if(scaleX>scaleY){
			scale = scaleY;
			
			float w = scale*CGame.SCREEN_W;
			offsetX = (int)((currentWidth - w)/2);
			offsetY = 0;			
		}else{ 
			scale = scaleX;
			float h = scale*CGame.SCREEN_H;
			offsetY = (int)((currentHeight - h)/2);
			offsetX = 0;
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Each size change recomputes the static scale and offsets.
		updateScale(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gameLoop.onTouch(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The gesture callbacks below do nothing and return false, so this listener usually
		// reports touches unhandled; Android then calls onTouchEvent, which feeds them to the
		// render loop.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public void sendTextToForm(int formID, int widgetID, String text) {
		// Type 7 carries the text together with the form and widget IDs, queued on the render
		// loop's handler.
		Message msg = gameLoop.getHandler().obtainMessage();
		Bundle data = new Bundle();
		data.putInt("msg_type", 7);
		data.putString("msg_curtext", text);
		data.putInt("msg_formID", formID);
		data.putInt("msg_widgetID", widgetID);
		msg.setData(data);

		gameLoop.getHandler().sendMessage(msg);
	}
}
