package com.obviren.gpsfix.view.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.obviren.gpsfix.a.TileManager;
import com.obviren.gpsfix.b.TileMath;
import com.obviren.gpsfix.b.TileSource;
import com.obviren.gpsfix.b.WorldCoord;

public class StaticMapView extends ImageView {

	private static final String TAG = ImageView.class.getSimpleName();

	final Paint paint = new Paint();
	private BuildCallback buildCallback;
	int zoom;
	WorldCoord center;
	TileSource.TileListener tileListener;
	Handler handler = new Handler();
	boolean redrawPending = false;

	public StaticMapView(Context context) {
		super(context);
	}

	public StaticMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StaticMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A size change resets zoom to 0, so the next build sets the position again.
		if (w > 0 && h > 0 && buildCallback != null) {
			zoom = 0;
			buildImage();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A view shown again rebuilds, which registers the tile listener again if tiles are missing.
		if (buildCallback != null) {
			buildImage();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A view that is gone stops waiting for tiles, so the tile manager no longer holds it.
		if (tileListener != null) {
			TileManager.getInstance(getContext().getApplicationContext()).removeTileListener(tileListener);
			tileListener = null;
		}
	}

	public final void setBuildCallback(BuildCallback buildCallback) {
		this.buildCallback = buildCallback;
	}

	final void buildImage() {
		if (getWidth() > 0 && getHeight() > 0) {
			// Zoom 0 means the position is not yet set, so the callback must set it before
			// drawing.
			if (this.zoom == 0) {
				buildCallback.initializePosition();
			}
			try {

				int width = getWidth();
				int height = getHeight();
				Bitmap canvasBitmap = null;
				Drawable drawable = getDrawable();
				if (drawable instanceof BitmapDrawable) {
					Bitmap old = ((BitmapDrawable) drawable).getBitmap();
					if (old != null) {
						if (old.getWidth() == width && old.getHeight() == height) {
							// reuse the bitmap
							canvasBitmap = old;
							// A reused bitmap is cleared so that a missing tile leaves no old
							// image behind.
							canvasBitmap.eraseColor(0);
						} else {
							// A bitmap of the wrong size is dropped from the view and freed before
							// a new one of the view's size is made.
							setImageDrawable(null);
							old.recycle();
						}
					}
				}

				if (canvasBitmap == null) {
					Log.i(TAG, "previous canvasBitmap == null, create new");
					canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}

				Canvas canvas = new Canvas(canvasBitmap);
				drawTiles(canvas);
				buildCallback.drawOverlay(canvas);

				setImageBitmap(canvasBitmap);
			}
			catch (OutOfMemoryError oome) {
				Log.w(TAG, "buildImage", oome);
				// After running out of memory, the tile cache is emptied and the build is tried
				// again 300 ms later on the handler.
				TileManager.getInstance(getContext()).clearCache();

				// Free cached tiles and retry after a short delay
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						buildImage();
					}
				}, 300);
			}
		}
	}

	private void drawTiles(Canvas canvas) {
		Context context = getContext().getApplicationContext();
		TileManager tileManager = TileManager.getInstance(context);

		int tileSize = tileManager.getTileSize();
		int width = getWidth();
		int height = getHeight();

		if (center != null) {
			// Get current center location in world coordinates
			WorldCoord centerCoords = TileMath.toWorldCoord(center.getY(), center.getX(),
							zoom);

			// ul = upper left, br = bottom right
			WorldCoord ul = new WorldCoord(centerCoords.getX() - width / 2.0 / tileSize,
							centerCoords.getY() - height / 2.0 / tileSize);
			WorldCoord br = new WorldCoord(centerCoords.getX() + width / 2.0 / tileSize,
							centerCoords.getY() + height / 2.0 / tileSize);

			int left = (int) Math.floor(ul.getX());
			int top = (int) Math.floor(ul.getY());
			double leftX = ul.getX() - left;
			double topY = ul.getY() - top;
			// Pixel offset of the view's corner inside its first tile; each tile is drawn shifted
			// back by this much.
			Point pixelTopLeft = new Point((int) (leftX * tileSize), (int) (topY * tileSize));
			Point i0 = ul.toPoint();
			Point i1 = br.toPoint();
			// Tile counts include both edge tiles: from tile 3 to tile 5 is 5 - 3 + 1 = 3 tiles.
			int w = i1.x - i0.x + 1;
			int h = i1.y - i0.y + 1;

			// Use a listener to get a callback when a tile has been loaded.
			// Check if we still need this listener each time the method is
			// called.
			boolean allTilesLoaded = true;
			// Rows go out from the middle: with h = 5, y0 = y1 = 2 and ty runs 2, 1, 3, 0, 4, so
			// each row 0..h-1 is drawn once. Columns below follow the same pattern.
			for (int y0 = h / 2, y1 = y0, dy = 0; dy < h; dy++) {
				// Draw rows from the center outwards, alternating below and
				// above.
				int ty = (dy % 2 == 0 ? y1++ : --y0);
				for (int x0 = w / 2, x1 = x0, dx = 0; dx < w; dx++) {
					int tx = (dx % 2 == 0 ? x1++ : --x0);
					TileSource.Tile tile = tileManager.getTile(
									TileMath.tileId(i0.x + tx,
													i0.y + ty, zoom));
					if (tile != null) {
						try {
							canvas.drawBitmap(tile.getBitmap(), tx * tileSize - pixelTopLeft.x,
											ty * tileSize - pixelTopLeft.y,
											paint);
						}
						finally {
							// Every tile from getTile is released, even if drawBitmap throws.
							tileManager.releaseTile(tile);
						}
					} else {
						allTilesLoaded = false;
					}
				}
			}

			// The listener is kept only while some tile is still missing. It is added once and
			// removed as soon as a full frame has been drawn, or when the view is detached.
			if (allTilesLoaded) {
				if (tileListener != null) {
					tileManager.removeTileListener(tileListener);
					tileListener = null;
				}
			} else if (tileListener == null) {
				tileListener = new TileSource.TileListener() {
					@Override
					public void onTileLoaded() {
						// Several tiles loading in a row trigger only one redraw, because the flag
						// stays set until the posted rebuild runs.
						if (!redrawPending) {
							redrawPending = true;
							handler.post(new Runnable() {
								@Override
								public void run() {
									redrawPending = false;
									buildImage();
								}
							});
						}
					}
				};
				tileManager.addTileListener(tileListener);
			}
		}
	}
}
