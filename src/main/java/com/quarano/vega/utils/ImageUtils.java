/*
 * Collects static image helpers for the messenger: scaling and re-encoding pictures into upload
 * files, preview files and small Base64 embedded previews, fetching bitmaps over HTTP, converting
 * between dp, sp and pixels, and drawing message previews, notification icons and contact avatars.
 * Avatar loading is coordinated through the ImageView tag: the public setAvatarImage and
 * updateProfileAvatar overloads resolve a URL and call the private overload, which stamps the jid
 * on the view before an asynchronous Glide load, and results or placeholders are applied only
 * while the tag still holds that jid. Default avatars come from summing a jid's characters modulo
 * the avatar_defaults array length. Shared mutable state is limited to the non-final PREVIEW_MAX_*
 * fields and the process-wide HttpResponseCache that getCachedImage installs.
 */
package com.quarano.vega.utils;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.support.annotation.AnyRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.OnPixelateListener;
import com.Pixelate;
import com.quarano.vega.R;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.messenger.payloads.HasPreview;
import com.quarano.vega.messenger.payloads.ImagePayload;
import com.quarano.vega.messenger.payloads.LocationPayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.utils.image.ImageAvatarSetupCallback;
import com.quarano.vega.utils.logging.Log;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sonyericsson.util.ScalingUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.wasabeef.blurry.Blurry;

public class ImageUtils {
	/**
	 * Bounding boxes in pixels, passed as the maxWidth and maxHeight arguments to the
	 * ScalingUtilities calls below.
	 */
	public final static int AVATAR_MAX_WIDTH = 640, AVATAR_MAX_HEIGHT = 640;

	public final static int COVER_MAX_WIDTH = 640, COVER_MAX_HEIGHT = 480;
	public final static int IMAGE_MAX_WIDTH = 1600, IMAGE_MAX_HEIGHT = 1600;
	public final static int EMBEDDED_PREVIEW_MAX_WIDTH = 200, EMBEDDED_PREVIEW_MAX_HEIGHT = 200;
	/**
	 * Not final, so a change here alters the box used by every later scaleImageToPreview call that
	 * takes a file path.
	 */
	public static int PREVIEW_MAX_HEIGHT = 400;
	public static int PREVIEW_MAX_WIDTH = 400;
	/**
	 * JPEG quality values on Bitmap.compress's 0 to 100 scale; the embedded preview uses the
	 * lowest because it travels inside the message as Base64.
	 */
	public final static int IMAGE_QUALITY = 80;
	public final static int PREVIEW_QUALITY = 60;
	public final static int EMBEDDED_PREVIEW_QUALITY = 10;


	/**
	 * Goes through the String overload of scaleImage, so the upload copy also gets its EXIF
	 * rotation applied.
	 */
	public static File scaleImageForUpload(Context context, String filePath) throws IOException {
		return scaleImage(context, filePath, IMAGE_MAX_WIDTH, IMAGE_MAX_HEIGHT);
	}

	/**
	 * Decodes the whole image from the content resolver in one step and fits it into the box;
	 * unlike the String overload it applies no EXIF rotation. On IOException the new file is
	 * deleted and the exception rethrown, and the finally block closes both streams whichever way
	 * the method exits.
	 */
	public static File scaleImage(Context context, Uri  filePath, int maxWidth, int maxHeight) throws IOException {
		File scaledFile = null;
		FileOutputStream fOut = null;
		InputStream inputStream = null;
		try {
			scaledFile = IOUtils.createImageFile(context);
			inputStream = context.getContentResolver().openInputStream(filePath);
			Bitmap b = BitmapFactory.decodeStream(inputStream);
			final Bitmap scaledBitmap= ScalingUtilities.createScaledBitmap(b, maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);
			fOut = new FileOutputStream(scaledFile);
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fOut);
		} catch (IOException e) {
			//noinspection ConstantConditions
			if (scaledFile != null) {
				try {
					// A failed delete is ignored so that the original IOException, not a delete
					// error, reaches the caller.
					scaledFile.delete();
				} catch (Exception ex){
					// ignore
				}
			}
			throw e;
		} finally {
			IOUtils.closeQuietly(fOut, inputStream);
		}

		return scaledFile;
	}

	/**
	 * Two stages: decodeFile reads the file using the bounds, then createScaledBitmap fits that
	 * result into the same box with FIT logic; the context argument is not read.
	 */
	public static Bitmap scaleImageToBitmap(Context context, String filePath, int maxWidth, int maxHeight) {
		final Bitmap decodedBitmap = ScalingUtilities.decodeFile(filePath,
																 maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);
		return ScalingUtilities.createScaledBitmap(decodedBitmap, maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);
	}

	/**
	 * Same two-stage scaling as scaleImageToBitmap, followed by rotation, then written as a JPEG
	 * to a new image file that the caller receives. Catching Exception and rethrowing still
	 * compiles with only IOException declared because Java rethrows the precise checked type.
	 */
	public static File scaleImage(Context context, String filePath, int maxWidth, int maxHeight) throws IOException {
		File scaledFile = null;
		FileOutputStream fOut = null;
		try {
			scaledFile = IOUtils.createImageFile(context);
			final Bitmap decodedBitmap = ScalingUtilities.decodeFile(filePath,
					maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);
			Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(decodedBitmap, maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);
			// Bitmap.compress writes a fresh JPEG without the source EXIF orientation, so the
			// rotation has to be baked into the pixels first. Doing it after scaling means only
			// the smaller bitmap is rotated.
			scaledBitmap = rotateIfNeeded(scaledBitmap, filePath);
			fOut = new FileOutputStream(scaledFile);
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fOut);
			return scaledFile;
		} catch (Exception e) {
			//noinspection ConstantConditions
			if (scaledFile != null) {
				try {
					scaledFile.delete();
				} catch (Exception ex){
					// ignore
				}
			}
			throw e;
		} finally {
			IOUtils.closeQuietly(fOut);
		}
	}

	/**
	 * Reads the EXIF orientation tag; if reading fails the error is logged and the bitmap is
	 * returned untouched. Only the three pure rotation values are handled, so mirrored or
	 * transposed orientations fall to 0 and also return the input unchanged.
	 */
	public static Bitmap rotateIfNeeded(Bitmap bitmap, String filePath) {
		int orientation = 0;
		try {
			ExifInterface ei = new ExifInterface(filePath);
			orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

		}catch (Exception e){
			Log.e("ImageUtils", e.getMessage(), e );
			return bitmap;
		}
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			default:
				orientation = 0;
		}

		if (orientation == 0)
			return bitmap;

		// Example: ORIENTATION_ROTATE_90 on a 1600x1200 bitmap gives postRotate(90) and a new
		// 1200x1600 bitmap, with filtering turned on by the final true.
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
								   matrix, true);
	}

	/**
	 * Same as the three-argument form, without recording dimensions on a payload.
	 */
	public static String scaleImageToEmbeddedPreview(Context context, String filePath) throws IOException {
		return scaleImageToEmbeddedPreview(context, filePath, null);
	}

	/**
	 * Fits the image into 200x200, compresses it at quality 10 and returns Base64 text encoded
	 * with flags 0, which is Base64.DEFAULT. When a payload is given it records the size of the
	 * scaled preview; scaleImageToPreview records the decoded bitmap's size instead.
	 */
	public static String scaleImageToEmbeddedPreview(Context context, String filePath, ImagePayload imagePayload) throws IOException {
		final Bitmap decodedBitmap = ScalingUtilities.decodeFile(filePath,
		                                                         EMBEDDED_PREVIEW_MAX_WIDTH, EMBEDDED_PREVIEW_MAX_HEIGHT, ScalingUtilities.ScalingLogic.FIT);
		Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(decodedBitmap, EMBEDDED_PREVIEW_MAX_WIDTH, EMBEDDED_PREVIEW_MAX_HEIGHT, ScalingUtilities.ScalingLogic.FIT);
		if (imagePayload != null) {
			imagePayload.setWidth(scaledBitmap.getWidth() + "");
			imagePayload.setHeight(scaledBitmap.getHeight() + "");
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, EMBEDDED_PREVIEW_QUALITY, baos);
		} finally {
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the full
			// data afterwards.
			IOUtils.closeQuietly(baos);
		}
		byte[] imageBytes = baos.toByteArray();
		return Base64.encodeToString(imageBytes, 0);
	}

	/**
	 * Same as the three-argument file form, without recording dimensions on a payload.
	 */
	public static File scaleImageToPreview(Context context, String filePath) throws IOException {
		return scaleImageToPreview(context, filePath, null);
	}

	/**
	 * Uses CROP logic rather than FIT, so the preview fills the PREVIEW_MAX box, and writes it as
	 * a JPEG at PREVIEW_QUALITY into a new preview file. The payload gets the width and height of
	 * the intermediate decoded bitmap, not of the cropped output.
	 */
	public static File scaleImageToPreview(Context context, String filePath, ImagePayload imagePayload) throws IOException {
		File scaledFile;
		FileOutputStream fOut;
		final Bitmap decodedBitmap = ScalingUtilities.decodeFile(filePath,
		                                                         PREVIEW_MAX_WIDTH, PREVIEW_MAX_HEIGHT, ScalingUtilities.ScalingLogic.CROP);
		Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(decodedBitmap, PREVIEW_MAX_WIDTH, PREVIEW_MAX_HEIGHT, ScalingUtilities.ScalingLogic.CROP);
		if (imagePayload != null) {
			imagePayload.setWidth(decodedBitmap.getWidth() + "");
			imagePayload.setHeight(decodedBitmap.getHeight() + "");
		}
		scaledFile = IOUtils.createPreviewFile(context);
		fOut = new FileOutputStream(scaledFile);
		try {
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, PREVIEW_QUALITY, fOut);
		} finally {
			IOUtils.closeQuietly(fOut);
		}
		return scaledFile;
	}

	/**
	 * Decodes the whole stream, records the full decoded size on the payload (which must not be
	 * null here), and closes the caller's stream itself before scaling.
	 */
	public static File scaleImageToPreview(Context context, InputStream inputStream, ImagePayload imagePayload) throws IOException {
		final Bitmap decodedBitmap = BitmapFactory.decodeStream(inputStream);
		imagePayload.setWidth("" + decodedBitmap.getWidth());
		imagePayload.setHeight("" + decodedBitmap.getHeight());

		inputStream.close();

		// Upscale small images so the preview is at least 200x100, never downscale
		double scale = Math.max(
				Math.max(100d / decodedBitmap.getHeight(), 200d / decodedBitmap.getWidth()),
				1d);
		// Example: a 50x40 image gives max(100/40 = 2.5, 200/50 = 4) = 4 and becomes 200x160; an
		// 800x600 image gives 0.25, which the outer max raises to 1, so its size is unchanged.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap,
				(int) (decodedBitmap.getWidth() * scale),
				(int) (decodedBitmap.getHeight() * scale),
				true
		);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 60 is the same value as PREVIEW_QUALITY. The compressed bytes are buffered in
		// memory and then copied into the preview file.
		scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
		InputStream is = new ByteArrayInputStream(bos.toByteArray());

		File imageFile = IOUtils.createPreviewFile(context);
		FileOutputStream fos = new FileOutputStream(imageFile);
		try {
			IOUtils.copy(is, fos);
		} finally {
			fos.close();
		}

		return imageFile;
	}

	/**
	 * URL.getContent is cast to InputStream and decoded directly. Any exception is logged and
	 * gives null, and null also comes back when BitmapFactory cannot decode the bytes. This does
	 * network I/O, so it cannot run on Android's main thread.
	 */
	public static Bitmap loadImageFromWeb(String url) {
		InputStream is = null;
		try {
			is = (InputStream) new URL(url).getContent();
            return BitmapFactory.decodeStream(is);

		} catch (Exception e) {
			Log.i(ImageUtils.class.getName(), "Error fetching image", e);
		} finally {
			IOUtils.closeQuietly(is);
		}
		return null;
	}

	/**
	 * Returns null for a null or empty URL or on any failure.
	 */
	public static Bitmap getCachedImage(String url, Context context) {
		if (url == null || url.isEmpty()) {
			return null;
		}
		Bitmap x;

		HttpURLConnection connection;
		InputStream is = null;

		try {
			// Installs a 30 MiB response cache (1024 * 1024 * 30 bytes) in the app cache directory
			// on every call.
			HttpResponseCache.install(context.getCacheDir(), 1024L * 1024L * 30L);
			connection = (HttpURLConnection) new URL(url).openConnection();
			// max-stale is in seconds: 60 * 60 * 24 * 30 = 2,592,000, so cached responses up to 30
			// days past expiry may be served without a new request.
			connection.addRequestProperty("Cache-Control", "max-stale=" + 60 * 60 * 24 * 30);
			connection.setUseCaches(true);
			is = connection.getInputStream();
			x = BitmapFactory.decodeStream(is);
			is.close();
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if (cache != null) {
				// Flushing writes the cache state to disk so entries from this fetch survive the
				// process.
				cache.flush();
			}
			return x;
		} catch (Exception e) {
			Log.i(ImageUtils.class.getName(), "Error fetching image", e);
		} finally {
			IOUtils.closeQuietly(is);
		}
		return null;
	}

	public static final Uri getUriToDrawable(@NonNull Context context,
											 @AnyRes int drawableId) {
		return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
								 + context.getResources().getResourcePackageName(drawableId)
								 + '/' + context.getResources().getResourceTypeName(drawableId)
								 + '/' + context.getResources().getResourceEntryName(drawableId) );
	}

	/**
	 * This method converts a pixel value to the equivalent dp, depending on device density.
	 *
	 * @param dp      A value in pixels which we need to convert into dp
	 * @param context Context to get resources and device specific display metrics
	 * @return A float value to represent dp equivalent to px depending on device density
	 */
	public static float convertPixelsToDp(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Divides by densityDpi / 160; at 480 dpi the factor is 3, so 300 px becomes 100 dp.
		float px = dp / (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * TypedValue uses the display's scaledDensity, so the result follows the user's font scale;
	 * the float is truncated to int, for example 14 sp at scaledDensity 3 gives 42.
	 */
	public static int convertSpToPixels(float sp, Context context) {
		Resources r = context.getResources();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
		return px;
	}

	public static float convertDpToPixel(float dp,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// At 320 dpi the factor is 2, so 100 dp becomes 200 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * Takes the screen width in dp, subtracts 81 dp and converts back. Example: 1080 px at 480 dpi
	 * is 360 dp, minus 81 is 279 dp, giving 837 px.
	 */
	public static int getGPSLockMessageMinimumMapWidth(Context context){
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int px = (int) convertDpToPixel(ImageUtils.convertPixelsToDp(width, context) - 81f, context);
		return px;
	}

	/**
	 * The same width in dp scaled by 0.86: 0.86 * 279 = 239.94 dp gives 719.82 px, truncated to
	 * 719.
	 */
	public static int getGPSLockMessageMinimumMapHeight(Context context){
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int px = (int) convertDpToPixel(0.86f * (ImageUtils.convertPixelsToDp(width, context) - 81f), context);
		return px;
	}

	/**
	 * Loads the URL as a circle-cropped bitmap through Glide and, once it is ready, sets it as the
	 * large icon and posts the builder again under the same tag and id, which replaces a
	 * notification already shown under them. If the load fails, onResourceReady never runs and
	 * this method posts nothing.
	 */
	public static void setNotificationLargeIcon(final Context context, @NonNull final NotificationCompat.Builder builder, final String tag, final int notificationId, @NonNull String url){
	    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    if(notificationManager == null || url == null){
	        return;
        }
        try{
            Glide.with(context)
                    .asBitmap()
                    .apply(new RequestOptions().circleCrop())
                    .load(url)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            if(resource != null){
                                builder.setLargeIcon(resource);
                                if(tag != null){
                                    notificationManager.notify(tag, notificationId, builder.build());
                                }else{
                                    notificationManager.notify(notificationId, builder.build());
                                }
                            }
                        }
                    });
        }catch(Exception e){
            Log.e("ImageUtils", e.getMessage(), e );
        }
    }

	public static void showLocationImage(LocationPayload payload, ImageView target) {
		// Builds a static map request centred on the payload's coordinates at zoom 15 and 200x200
		// with scale 2, plus a red marker labelled A at the same point; %7C is the URL-encoded '|'
		// separator.
		setImageUrl("https://maps.google.com/maps/api/staticmap?center=" + payload.getLatitude() + "," + payload.getLongitude() + "&zoom=15&size=200x200&sensor=false&scale=2&markers=color:red%7Clabel:A%7C" + payload.getLatitude() + "," + payload.getLongitude() + "&key=YOUR_MAPS_API_KEY",
		            target);
	}

	/**
	 * Shows a message's preview image, hiding the view when there is none. Any exception while
	 * decoding or drawing is logged as a warning and leaves the view as it was.
	 */
	public static void showImageRes(MessageEntry messageEntry, final ImageView target, boolean showLock) {
		MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();
		if (messagePayload == null)
			return;

		// Hides the view only when there is neither a previewFilePath meta entry nor an embedded
		// preview on a HasPreview payload.
		if (!messageEntry.getMetaInfo().containsKey("previewFilePath")
				&& (!(messagePayload instanceof HasPreview) || !((HasPreview) messagePayload).hasPreviewEmbedded())
				) {
			target.setVisibility(View.GONE);
		} else {
			try {
				Bitmap resourceBitmap = null;
				boolean showBlur = false;
				// A local preview file takes precedence and is never blurred; an embedded Base64
				// preview sets showBlur, so it is blurred when showLock is true.
				if (messageEntry.getMetaInfo().containsKey("previewFilePath")) {
					final File file = new File(messageEntry.getMetaInfo().get("previewFilePath"));
					BitmapFactory.Options options=new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					resourceBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),	options);
				} else if (messagePayload instanceof HasPreview && ((HasPreview) messagePayload).hasPreviewEmbedded()) {
					resourceBitmap = decodeBase64(((HasPreview) messagePayload).getPreviewData());
					showBlur = true;
				}
				if (messagePayload instanceof ImagePayload) {
					if (!((ImagePayload)messagePayload).isImageRevealed(messageEntry)) {
						// Example: reveal step 0 gives density 3 and step 2 gives 23. The view
						// becomes visible only in the pixelation callback, not straight after
						// make().
						int pixelationDensity = 3 + ((ImagePayload.getRevealStep(messageEntry)) * 10);
						Pixelate pixelate = new Pixelate(resourceBitmap);
						pixelate.setDensity(pixelationDensity).setListener(new OnPixelateListener() {
							@Override
							public void onPixelated(Bitmap bitmap, int pixelDensity) {
								target.setImageBitmap(bitmap);
								target.setVisibility(View.VISIBLE);
							}
						}).make();
					} else {
						if (showBlur && (showLock)) {
							Blurry.with(target.getContext())
									.radius(4)
									.sampling(3)
									.from(resourceBitmap)
									.into(target);
						} else {
							target.setImageBitmap(resourceBitmap);
						}
						target.setVisibility(View.VISIBLE);
					}
				} else {
					if (showBlur && (showLock)) {
						Blurry.with(target.getContext()).radius(4).sampling(3).from(resourceBitmap).into(target);
					} else {
						target.setImageBitmap(resourceBitmap);
					}
					target.setVisibility(View.VISIBLE);
				}
			} catch (Exception ex) {
				Log.w("ImageUtils", ex.getMessage(), ex);
			}
		}
	}

	/**
	 * In spite of the method name, nothing is cropped: the URL is loaded as a bitmap and shown
	 * blurred by Blurry at radius 30. An empty URL returns without touching the view, so its
	 * previous image stays.
	 */
	public static void setImageUrlRoundView (@NonNull String url, @NonNull final ImageView imageView) {
		if(TextUtils.isEmpty(url)){
			return;
		}
		Glide.with(imageView.getContext())
				.asBitmap()
				.load(url)
				.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
						Blurry.with(imageView.getContext()).radius(30).sampling(3).from(resource).into(imageView);
					}
				});
	}



	/**
	 * Plain Glide load into the view; a new call on the same view replaces Glide's earlier request
	 * for it.
	 */
	public static void setImageUrl(String url, final ImageView target) {
		Glide.with(target.getContext())
				.load(url)
				.into(target);
	}

	/**
	 * Same as the full overload, without a callback.
	 */
	public static void setAvatarImage(@NonNull ImageView imageView,
									  @Nullable TextView initialsView,
	                                  @Nullable RosterAvatarEntry avatar,
	                                  @NonNull String jid,
	                                  @Nullable String name
	) {
		setAvatarImage(imageView, initialsView, avatar, jid, name, null);
	}

	/**
	 * Returns at once when the view is already tagged with this jid, so a changed avatar URL for
	 * the same contact is not loaded here; updateProfileAvatar has no such check.
	 */
	public static void setAvatarImage(@NonNull ImageView imageView,
									  @Nullable TextView initialsView,
	                                  @Nullable RosterAvatarEntry avatar,
	                                  @NonNull String jid,
	                                  @Nullable String name,
	                                  @Nullable ImageAvatarSetupCallback callback
	) {
		if (jid != null && jid.equals(imageView.getTag())) {
			return;
		}

		if (avatar == null) {
			setAvatarImage(imageView, initialsView, (String) null, jid, name, callback);
		} else {
			setAvatarImage(imageView, initialsView, avatar.getUrl(), jid, name, callback);
		}
	}

	/**
	 * Same resolution as setAvatarImage, but without the tag check, so it always starts a new load
	 * or placeholder even for the jid already shown.
	 */
	public static void updateProfileAvatar(@NonNull ImageView imageView,
									  @Nullable TextView initialsView,
                                      @Nullable RosterAvatarEntry avatar,
                                      @NonNull String jid,
                                      @Nullable String name,
                                      @Nullable ImageAvatarSetupCallback callback
	) {
		if (avatar == null) {
			setAvatarImage(imageView, initialsView, (String) null, jid, name, callback);
		} else {
			setAvatarImage(imageView, initialsView, avatar.getUrl(), jid, name, callback);
		}
	}

	/**
	 * A chat without an avatar passes null, which gives the app's round icon.
	 */
	public static IconCompat createAvatarIcon(@NonNull Context context, @NonNull ChatEntry chatEntry) {
        return createAvatarIcon(context, chatEntry.getAvatar() != null ? chatEntry.getAvatar().getUrl() : null);
    }

    /**
     * submit().get() blocks the calling thread until Glide finishes, so this must be called off
     * the main thread. A null or empty URL, or any load failure (logged at debug level), falls
     * back to R.mipmap.icon_round.
     */
    public static IconCompat createAvatarIcon(@NonNull Context context, @Nullable String url) {
        if(url == null || url.isEmpty()) {
            return IconCompat.createWithResource(context, R.mipmap.icon_round);
        }

        try {
            final Bitmap image = Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .submit()
                    .get();
            return IconCompat.createWithAdaptiveBitmap(image);
        } catch (Exception e) {
            Log.d("ImageUtils", e.getMessage(), e);
        }

        return IconCompat.createWithResource(context, R.mipmap.icon_round);
    }

    private static void setAvatarImage(@NonNull ImageView imageView, @Nullable TextView initialsView, String url, String jid, @Nullable String name, @Nullable ImageAvatarSetupCallback callback) {
		if (!TextUtils.isEmpty(url)) {
			final AtomicBoolean imageReset = new AtomicBoolean(false);

			// A view last used for a different jid shows that jid's placeholder at once, and
			// imageReset stops a later load failure from drawing the placeholder again and calling
			// onFailure. A view with no tag yet keeps its current image until the load ends.
			if (imageView.getTag() != null && !jid.equals(imageView.getTag())) {
				imageView.setTag(jid);
				setAvatarImagePLaceHolder(imageView, initialsView, jid, name);
				imageReset.set(true);
			}

			imageView.setTag(jid);

			// The weak reference lets the success path skip a view that has been collected in the
			// meantime.
			final WeakReference<ImageView> imageViewReference = new WeakReference<>(imageView);

			if (callback != null) {
				callback.onStartedFetch();
			}

	        Glide.with(imageView.getContext())
					.asBitmap()
			        .load(url)
					.into(new SimpleTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
							if (resource != null) {
								if (initialsView != null) {
									initialsView.setVisibility(View.GONE);
								}
								// setImageImageView checks the tag again, so a result that arrives
								// after the view was rebound to another jid is dropped.
								setImageImageView(resource, imageViewReference, jid);
								if (callback != null) {
									callback.onSuccess();
								}
							}
						}

						@Override
						public void onLoadFailed(Drawable errorDrawable) {
							// The placeholder and onFailure happen only if no early reset occurred
							// and the view still belongs to this jid.
							if (!imageReset.get() && jid.equals(imageView.getTag())) {
								setAvatarImagePLaceHolder(imageViewReference.get(), initialsView, jid, name);
								if (callback != null) {
									callback.onFailure();
								}
							}
						}
					});
        }else {
			// No URL Present
			imageView.setTag(jid);
			// The tag is set just before this call because setAvatarImagePLaceHolder returns
			// without changes unless the tag equals the jid.
			setAvatarImagePLaceHolder(imageView, initialsView, jid, name);
			if (callback != null) {
				callback.onEmpty();
			}
		}
    }

	/**
	 * When the view's tag is some other jid, the method returns before the initials are touched
	 * too. A null view, such as a cleared weak reference, still gets its initials text updated and
	 * shown.
	 */
	private static void setAvatarImagePLaceHolder(ImageView imageView, @Nullable TextView initialsView, @NonNull String jid, @Nullable String name) {
		if (imageView != null) {
			if (jid == null || !jid.equals(imageView.getTag())) {
				return;
			}
			imageView.setImageResource(ImageUtils.jidToDefaultAvatarId(imageView.getContext(), jid));
		}
		if (initialsView != null) {
			initialsView.setText(nameToTwoLetters(name));
			if (initialsView.getVisibility() != View.VISIBLE) {
				initialsView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets the bitmap only when the view is still alive and its tag is a String equal to jid, so
	 * results meant for a recycled view are dropped.
	 */
	private static void setImageImageView(Bitmap resource, @Nullable WeakReference<ImageView> imageViewReference, @NonNull String jid) {
		if (imageViewReference != null) {
			final ImageView imageView = imageViewReference.get();

			if (imageView != null && imageView.getTag() != null && (imageView.getTag() instanceof String) && ((String) imageView.getTag()).equals(jid)) {
				imageView.setImageBitmap(resource);
			}
		}
	}

	/**
	 * Sums the jid's char codes and takes the remainder by the array length, so a jid always maps
	 * to the same default. Example: "ab" gives 97 + 98 = 195; with 8 entries, 195 % 8 = 3. An
	 * empty jid gives index 0, and -1 comes back if the entry is not a resource.
	 */
	public static int jidToDefaultAvatarId(Context context, String jid) {
		int hash = 0;
		for (int i = 0; i < jid.length(); i++) {
			hash += jid.charAt(i);
		}
		TypedArray imgs = context.getResources().obtainTypedArray(R.array.avatar_defaults);
		int imgId = imgs.getResourceId(hash % imgs.length(), -1);
		imgs.recycle();
		return imgId;
	}

	/**
	 * Decodes the default avatar chosen by jidToDefaultAvatarId into a bitmap.
	 */
	public static Bitmap jidToDefaultAvatar(Context context, String jid) {
		final int id = jidToDefaultAvatarId(context, jid);
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	/**
	 * Performs the same computation as jidToDefaultAvatarId and returns the same id.
	 */
	public static int jidToDefaultResource(Context context, String jid) {
		int hash = 0;
		for (int i = 0; i < jid.length(); i++) {
			hash += jid.charAt(i);
		}
		TypedArray imgs = context.getResources().obtainTypedArray(R.array.avatar_defaults);
		int imgId = imgs.getResourceId(hash % imgs.length(), -1);
		imgs.recycle();
		return imgId;
	}

	/**
	 * Splits on single whitespace characters. Examples: "John Doe" gives "JD"; "Anna Maria Lopez"
	 * takes the first piece and piece 3 / 2 = 1, giving "AM"; "alexander" gives "AL"; "Al" is
	 * returned unchanged. An empty string splits into one empty piece and gives "". A leading
	 * space yields an empty first piece, so charAt throws and the catch returns the first two
	 * characters without uppercasing, for example " B".
	 */
	@NonNull
	public static String nameToTwoLetters(@Nullable String name) {
		if (name == null) {
			return "";
		}

		final String[] namePieces = name.split("\\s");

		if (namePieces.length == 0) {
			return "";
		} else if (namePieces.length == 1) {
			if (name.length() > 2) {
				return name.substring(0, 2).toUpperCase();
			}
			return name;
		}

		try {
			if (namePieces.length == 2) {
				return String.copyValueOf(new char[] {namePieces[0].charAt(0), namePieces[1].charAt(0)}).toUpperCase();
			}
			return String.copyValueOf(new char[] {namePieces[0].charAt(0), namePieces[namePieces.length / 2].charAt(0)}).toUpperCase();
		} catch (Exception ex) {
			return name.substring(0, 2);
		}
	}

	/**
	 * Compresses with the given format and quality, then encodes with Base64.DEFAULT, which
	 * inserts line breaks.
	 */
	public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
	{
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
		image.compress(compressFormat, quality, byteArrayOS);
		return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * The stream's bytes are copied and encoded exactly as they are; compressFormat and quality do
	 * not affect the result, and the stream is not closed here.
	 */
	public static String encodeToBase64(InputStream stream, Bitmap.CompressFormat compressFormat, int quality) throws IOException
	{
		ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();

		IOUtils.copy(stream, byteArrayOS);
		return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
	}

	public static Bitmap decodeBase64(String base64)
	{
		// Base64.decode throws IllegalArgumentException on malformed text, and decodeByteArray
		// returns null for bytes that are not an image.
		byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
	}

	/**
	 * Paints an opaque oval, then draws the bitmap with SRC_IN so only pixels inside the oval
	 * survive. The result is circular for square input, elliptical otherwise, with transparent
	 * corners; the red paint acts only as a mask and never appears. The input bitmap is recycled,
	 * so callers must not use it afterwards.
	 */
	public static Bitmap getCircleBitmap(Bitmap bitmap) {
		final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),

				bitmap.getHeight(), Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(output);

		final int color = Color.RED;

		final Paint paint = new Paint();

		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);

		paint.setColor(color);

		canvas.drawOval(rectF, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(bitmap, rect, rect, paint);

		bitmap.recycle();

		return output;
	}



}
