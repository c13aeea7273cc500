// Stand-in for the wtlogin SDK, whose account server is not to be had here. It answers each login
// request through the listener on the main thread, by these rules:
// - an account that is not 5 to 10 digits: ret 1 with an ErrMsg; more than 10 digits: -1000
//   (no account server serves it);
// - an account's first password login asks for a captcha (ret 2): GetPictureData gives a PNG with
//   its four digits, the same on every start for the account's first, second ... captcha (so a
//   script can answer what the picture showed in an earlier run); the right answer logs in (0)
//   and the password is kept, an empty answer gives a new captcha (2), a wrong one is refused
//   (ret 3);
// - a later password login succeeds when the password is the kept one, else ret 1;
// - a login without password succeeds with the signature of the account's last login, kept in the
//   app's files across starts, else ret 15.
package oicq.wlogin_sdk.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Random;
import oicq.wlogin_sdk.tools.ErrMsg;

public class WtloginHelper {
    private final SharedPreferences store;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> captchas = new HashMap<String, String>();
    private final HashMap<String, String> pendingPasswords = new HashMap<String, String>();
    private final Random random = new Random();
    private WtloginListener listener;

    public WtloginHelper(Context context) {
        store = context.getSharedPreferences("wtlogin", Context.MODE_PRIVATE);
    }

    public int SetListener(WtloginListener l) {
        listener = l;
        return 0;
    }

    public int GetStWithPasswd(final String account, final long appId, final int sigMap, final long subAppId,
            final String password, WUserSigInfo sigInfo) {
        int ret = checkAccount(account);
        if (ret == 0) {
            String kept = store.getString("pw." + account, null);
            if (kept == null) {
                pendingPasswords.put(account, password);
                captchas.put(account, newCaptcha(account));
                ret = 2;
            } else if (!kept.equals(password)) {
                ret = 1;
            }
        }
        final int code = ret;
        final WUserSigInfo sig = code == 0 ? sign(account) : sigInfo;
        handler.post(new Runnable() {
            public void run() {
                listener.OnGetStWithPasswd(account, appId, sigMap, subAppId, password, sig, code, error(code));
            }
        });
        return code;
    }

    public int GetStWithoutPasswd(final String account, final long appId, final long dstAppId, final int sigMap,
            final long subAppId, WUserSigInfo sigInfo) {
        int ret = checkAccount(account);
        if (ret == 0 && store.getString("sig." + account, null) == null)
            ret = 15;
        final int code = ret;
        final WUserSigInfo sig = code == 0 ? sign(account) : sigInfo;
        handler.post(new Runnable() {
            public void run() {
                listener.OnGetStWithoutPasswd(account, appId, dstAppId, sigMap, subAppId, sig, code, error(code));
            }
        });
        return code;
    }

    public int CheckPictureAndGetSt(final String account, final byte[] answer, WUserSigInfo sigInfo) {
        String expected = captchas.get(account);
        String given = answer == null ? "" : new String(answer).trim();
        int ret;
        if (expected == null) {
            ret = checkAccount(account) == 0 ? 3 : checkAccount(account);
        } else if (given.length() == 0) {
            captchas.put(account, newCaptcha(account));
            ret = 2;
        } else if (given.equals(expected)) {
            captchas.remove(account);
            store.edit().putString("pw." + account, pendingPasswords.remove(account)).commit();
            ret = 0;
        } else {
            ret = 3;
        }
        final int code = ret;
        final WUserSigInfo sig = code == 0 ? sign(account) : sigInfo;
        handler.post(new Runnable() {
            public void run() {
                listener.OnCheckPictureAndGetSt(account, answer, sig, code, error(code));
            }
        });
        return code;
    }

    /** The captcha picture of the account's open captcha, as PNG bytes; null when none is open. */
    public byte[] GetPictureData(String account) {
        String code = captchas.get(account);
        if (code == null)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(64, 24, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(18);
        paint.setAntiAlias(true);
        canvas.drawText(code, 6, 19, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private final HashMap<String, Integer> captchaCounts = new HashMap<String, Integer>();

    private String newCaptcha(String account) {
        int n = captchaCounts.containsKey(account) ? captchaCounts.get(account) + 1 : 0;
        captchaCounts.put(account, n);
        return String.format("%04d", new Random((account + "#" + n).hashCode()).nextInt(10000));
    }

    private static int checkAccount(String account) {
        if (account == null || !account.matches("[0-9]+") || account.length() < 5)
            return 1;
        return account.length() > 10 ? -1000 : 0;
    }

    private WUserSigInfo sign(String account) {
        String ticket = store.getString("sig." + account, null);
        if (ticket == null) {
            ticket = Long.toHexString(random.nextLong());
            store.edit().putString("sig." + account, ticket).commit();
        }
        WUserSigInfo sig = new WUserSigInfo();
        sig.account = account;
        sig.ticket = ticket.getBytes();
        return sig;
    }

    private static ErrMsg error(int ret) {
        switch (ret) {
        case 0:
        case 2:
        case -1000:
            return null;
        case 1:
            return new ErrMsg("登录失败", "帐号或密码错误");
        case 3:
            return new ErrMsg("登录失败", "验证码错误");
        default:
            return new ErrMsg("登录失败", "登录已过期，请输入密码");
        }
    }
}
