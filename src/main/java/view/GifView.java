/*
 * An ImageView that draws a Movie itself, advancing it by the real time between draws and calling
 * invalidate after each frame until paused. setMovieResource swaps in a file and restarts at time
 * 0.
 */
package view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/* 播放动画文件；Movie 解码不了时显示文件的第一帧 */
public class GifView extends ImageView {
	private Movie movie;
	private boolean paused;
	/* 动画播放到的位置和上次绘制的时间（毫秒） */
	private long time, last;

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMovieResource(String path) {
		movie = Movie.decodeFile(path);
		setImageBitmap(movie == null ? BitmapFactory.decodeFile(path) : null);
		time = 0;
		invalidate();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			super.onDraw(canvas);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (!paused && last > 0 && movie.duration() > 0) {
			// last is 0 only before the first draw, which therefore shows frame 0. For example,
			// with duration 1000, time 900 and 150 ms since the last draw, time wraps to 50.
			time = (time + now - last) % movie.duration();
		}
		last = now;
		movie.setTime((int) time);
		movie.draw(canvas, 0, 0);
		if (!paused) {
			invalidate();
		}
	}
}
