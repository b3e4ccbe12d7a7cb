/*
 * Plays a GIF as the background of a layout. setGifImage decodes a raw resource or a file into a
 * Movie and sizes an off-screen bitmap to it. Each onDraw then draws the frame for the current
 * time into that bitmap, installs the bitmap as the background and invalidates, so drawing repeats
 * for as long as the view is shown.
 */
package carrier.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends RelativeLayout {
    private Movie gifMovie;       // GIF图像
    private Bitmap bitmap;                  // 保存转换好的Bitmap图像
    private Canvas canvas;               // 画布，bitmap的画面将画在该画布上

    private boolean animating = true;          // 是否正在播放动画
    /**
     * Zero means no frame has been drawn yet, and the first drawFrame stores the current uptime
     * here. It is never reset, so a GIF loaded later keeps the old start time.
     */
    private long startTime = 0;                // 动画开始的时间

    // 创建GifView组件
    public GifView(Context context)
    {
        super(context);
    }

    // 初始化bitmap以及canvas
    private void initBitmap()
    {
        // A path or resource that does not decode leaves no movie, and so nothing to draw.
        if (gifMovie == null) {
            return;
        }
        // 创建bitmap时指定宽度、高度和颜色特征
        bitmap = Bitmap.createBitmap(gifMovie.width(), gifMovie.height(), Bitmap.Config.RGB_565);
        // The canvas draws into an RGB_565 bitmap, which stores no alpha, so transparent GIF
        // pixels do not stay transparent.
        canvas = new Canvas(bitmap);
    }

    private void drawFrame(Canvas canvas)
    {
        if (gifMovie != null) {
            // 保存canvas的当前状态
            this.canvas.save();

            // Time since boot, so the animation advances with the clock.
            long now = SystemClock.uptimeMillis();
            if (startTime == 0) {
                startTime = now;
            }

            // 当前播放时间对影片持续时间取余，得到当前帧的时间；单帧图像的持续时间为0
            int duration = gifMovie.duration();
            // Example: with a duration of 1000 ms, a start of 5000 and now at 7350, the frame time
            // is 350; a zero duration keeps frame 0.
            int relTime = duration > 0 ? (int) ((now - startTime) % duration) : 0;

            // 设置要显示的帧，绘制该帧
            gifMovie.setTime(relTime);
            gifMovie.draw(this.canvas, 0, 0);

            // 恢复canvas为上次保存的状态，并显示它
            BitmapDrawable bmpD = new BitmapDrawable(bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackground(bmpD);
            } else {
                this.setBackgroundDrawable(bmpD);
            }
            this.canvas.restore();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
            // 当播放动画时，递归绘制GifView组件
            if (animating) {
                drawFrame(canvas);
            }
        } catch (Exception e) {
            // Drawing errors are logged and swallowed, so one bad frame does not break the view's
            // draw pass.
            Log.w("GifView", "drawing a frame failed", e);
        }
    }

    public void setGifImage(int resId) {
        // 以resId方式装入GIF图像
        InputStream in = getResources().openRawResource(resId);
        // decodeStream gives null for undecodable data, which initBitmap then ignores; a failed
        // close is ignored too.
        this.gifMovie= Movie.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
        }

        initBitmap();            // 初始化bitmap和canvas
    }


    // 以指定文件装入GIF图像
    public void setGifImage(String gifPath)
    {
        // 以指定文件装入GIF图像
        this.gifMovie = Movie.decodeFile(gifPath);
        // 初始化bitmap和Canvas
        initBitmap();
    }
}
