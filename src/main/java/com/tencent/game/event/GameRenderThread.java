/*
 * Runs the game loop on its own thread. Each pass updates the game, paints it into an off-screen
 * RGB_565 bitmap of CGame.SCREEN_W by SCREEN_H, and draws that bitmap scaled and offset onto the
 * SurfaceHolder's canvas. It then sleeps to hold the frame rate. Key and touch events are
 * forwarded to CGame and GameView.game on the caller's thread, which then waits briefly on a
 * private lock.
 */
package com.tencent.game.event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

class GameRenderThread extends Thread
{
  /**
   * Monitor used only for the 50 ms waits in the input handlers, which slow the calling thread
   * after each event.
   */
  private byte[] lock = new byte[0];
  private SurfaceHolder holder;
  private Bitmap buffer;
  private Canvas bufferCanvas;
  private int pendingKey = -1;
  private Handler handler;
  /**
   * Clears no paint flags and sets flags 3, Paint.ANTI_ALIAS_FLAG plus FILTER_BITMAP_FLAG, so the
   * scaled bitmap is smoothed.
   */
  private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, 3);
  private Context context;
  private Handler uiHandler;
  final GameView view;

  public GameRenderThread(GameView view, SurfaceHolder holder, Context context, Handler uiHandler)
  {
    this.view = view;
    // A Handler built without a Looper binds to the thread running this constructor, not to the
    // render thread.
    this.handler = new RenderHandler(this);
    this.holder = holder;
    this.uiHandler = uiHandler;
    this.context = context;
    this.buffer = Bitmap.createBitmap(CGame.SCREEN_W, CGame.SCREEN_H, Bitmap.Config.RGB_565);
    this.bufferCanvas = new Canvas(this.buffer);
    this.bufferCanvas.save(Canvas.CLIP_SAVE_FLAG);
  }

  public void run()
  {
    // 62 ms per frame gives about 16 frames a second. An overrunning frame still sleeps 1 ms
    // before the next. It runs until the activity's onDestroy interrupts it.
    long frameDelay = 62L;
    while (!isInterrupted())
    {
      long startTime = GLLib.currentTimeMillis();
      // lockCanvas returns null while no surface is available; that pass then skips both update
      // and draw, but the pacing below still runs.
      Canvas canvas = this.holder.lockCanvas(null);
      if (canvas != null)
      {
        updateGame();
        canvas.setDrawFilter(this.drawFilter);
        if (!this.view.isRunning())
        {
          drawGame(this.bufferCanvas);
        }
        canvas.save();
        canvas.scale(GameView.scale, GameView.scale, 0.0F, 0.0F);

        // The canvas is already scaled, so the offsets are divided by the scale to land at
        // offsetX, offsetY in screen pixels: scale 2 and offsetX 40 draw at 20, which is 40 after
        // scaling.
        canvas.drawBitmap(this.buffer, GameView.offsetX / GameView.scale, GameView.offsetY / GameView.scale, null);
        canvas.restore();
        this.holder.unlockCanvasAndPost(canvas);
      }
      long elapsedTime = GLLib.currentTimeMillis() - startTime;
      if (elapsedTime < frameDelay)
      {
        long sleepTime = frameDelay - elapsedTime;
        // Guards against a negative elapsed time, which would otherwise give a sleep longer than
        // one frame.
        if (sleepTime > frameDelay)
        {
          sleepTime = frameDelay;
        }
        SystemClock.sleep(sleepTime);
      }
      else
      {
        SystemClock.sleep(1L);
      }
    }
  }

  public void onSurfaceSize(int width, int height)
  {
  }

  boolean onKeyDown(int keyCode, KeyEvent event)
  {
    CGame.keyPressed(keyCode, event);

    synchronized (this.lock)
    {
      try
      {
        this.lock.wait(50L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      return true;
    }
  }

  boolean onKeyUp(int keyCode, KeyEvent event)
  {
    CGame.keyReleased(keyCode, event);

    synchronized (this.lock)
    {
      try
      {
        this.lock.wait(50L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      return true;
    }
  }

  /**
   * Maps screen pixels back to buffer coordinates. Down, up and move go to the game; other actions
   * are only throttled.
   */
  boolean onTouch(MotionEvent event)
  {
    float rawX = event.getX();
    float rawY = event.getY();
    // For example offsetX 40, scale 2 and raw x 240 give (240 - 40) / 2 = 100 in buffer pixels.
    int x = (int)((rawX - GameView.offsetX) / GameView.scale);
    int y = (int)((rawY - GameView.offsetY) / GameView.scale);

    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      GameView.game.pointerPressed(x, y);
    }
    else if (event.getAction() == MotionEvent.ACTION_UP)
    {
      GameView.game.pointerReleased(x, y);
    }
    else if (event.getAction() == MotionEvent.ACTION_MOVE)
    {
      GameView.game.onPointerDragged(x, y);
    }
    synchronized (this.lock)
    {
      try
      {
        this.lock.wait(50L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      return true;
    }
  }

  private void updateGame()
  {
    CGame.preUpdate();
    GameView.game.update();
    CGame.postUpdate();
  }

  private void drawGame(Canvas canvas)
  {
    CGame.setCanvas(canvas);
    GameView.game.paint();
  }

  public void syncSurface()
  {
    // Acquires and releases the holder's monitor, so the caller blocks until any thread holding it
    // lets go.
    synchronized (this.holder)
    {
    }
  }

  public Handler getHandler()
  {
    return this.handler;
  }
}
