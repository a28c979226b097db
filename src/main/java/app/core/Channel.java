/*
 * Holds one channel's data and manages its logo, which has a disk cache under AppState.cachePath
 * keyed by a name-derived file name, a drawn placeholder and a Volley download. fetchLogo uses the
 * cached file if there is one. Otherwise it requests cardImageUrl on a queue shared through
 * ChannelList. LogoImageRequest caches any decoded image and refreshes the card, and on error
 * LogoFetchErrorListener retries once with buildLogoUrl. ChannelList.knownUrls, keyed by file
 * name, allows at most one API URL request per name.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;

import org.galletor.ace.MainActivity;

public class Channel implements Serializable {
    public boolean forcedLock;
    public String type;
    public int id;
    public int pos;
    /**
     * row and pos locate the card in the main fragment, and startChannelPlayback reads them from
     * the ChannelList entry.
     */
    public int row;
    public String category;
    public String originalCategory;
    public String name;
    public String originalName;
    public String videoUrl;
    public String originalVideoUrl;
    public String backgroundImageUrl;
    public String cardImageUrl;
    public String customName;
    public String favTag;
    public boolean selected;

    public Channel() {
        this.selected = false;
        this.forcedLock = false;
    }

    /**
     * Returns the cached logo if present. Otherwise it draws a 320x160 card with a name-derived
     * background, a dark grey circle of radius 70 in the middle and the name's first letter. The
     * drawn card is not written to the cache.
     */
    public Bitmap createPlaceholderBitmap() {
        Bitmap bitmap = loadCachedLogo();
        if (bitmap == null) {
            String title = this.name;
            // OR-ing in 0xFF000000 forces full alpha whatever the hash, so a hash of 0x00123456
            // gives opaque 0xFF123456, and equal names always get the same colour.
            int bgColor = title.hashCode() | 0xFF000000;
            bitmap = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();

            paint.setColor(bgColor);
            canvas.drawRect(0f, 0f, 319f, 159f, paint);

            paint.setColor(0xFF444444);
            canvas.drawCircle(160f, 80f, 70f, paint);

            paint.setColor(0xFFCCCCCC);
            paint.setTextSize(100f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Takes the first character of the trimmed, upper-cased name, so " bbc one" gives "B",
            // and a blank name gives "?".
            String letter = title.trim().toUpperCase();
            if (!letter.isEmpty()) {
                letter = letter.substring(0, 1);
            } else {
                letter = "?";
            }
            canvas.drawText(letter, 159f, 114f, paint);
        }
        return bitmap;
    }

    /**
     * If the logo is already on disk, this only refreshes the card; otherwise it queues a download
     * of cardImageUrl.
     */
    public void fetchLogo(Context context) {
        Bitmap cached = loadCachedLogo();
        if (cached != null) {
            startChannelPlayback(this, context);
            return;
        }
        String effectiveUrl = cardImageUrl;
        String apiUrl = buildLogoUrl();
        String filenameHash = logoFileName();
        // When the card URL already is the API URL, its file name goes into knownUrls. A later
        // call then returns without a request, and the error listener will not retry that name.
        boolean isFallback = effectiveUrl.equalsIgnoreCase(apiUrl);
        if (isFallback) {
            if (ChannelList.knownUrls.contains(filenameHash)) {
                return;
            } else {
                ChannelList.knownUrls.add(filenameHash);
            }
        }

        // On error, retries once with the logo API URL
        LogoFetchErrorListener onError = new LogoFetchErrorListener(this, filenameHash, context, this, apiUrl);

        LogoImageRequest request = new LogoImageRequest(context, this, effectiveUrl,

                new Response.Listener() {
                    // The success callback does nothing. Caching and the card refresh happen in
                    // LogoImageRequest.parseNetworkResponse.
                    @Override
                    public void onResponse(Object obj) {
                        Bitmap response = (Bitmap) obj;
                    }
                }, 0, 0, null, null, onError);

        // The queue is created lazily and kept in ChannelList.changeListener.
        // LogoFetchErrorListener adds its retry there without a null check, so it relies on this
        // step having run first.
        if (ChannelList.changeListener == null) {
            RequestQueue queue = AppUtils.newVolleyQueue(context);
            ChannelList.changeListener = queue;
        }
        ChannelList.changeListener.add(request);
    }

    /**
     * Only asks for a redraw. It finds the channel by id in ChannelList.channels and, if found,
     * notifies the main fragment at that entry's row and pos. context must be a MainActivity,
     * because it is cast.
     */
    public void startChannelPlayback(Channel channel, Context context) {
        int channelIndex = ChannelList.indexOfId(channel.id);
        if (channelIndex >= 0) {
            MainActivity activity = (MainActivity) context;
            if (activity != null && activity.mainFragment != null) {
                Channel movie = ChannelList.channels.get(channelIndex);
                activity.mainFragment.notifyItemChanged(activity, movie.row, movie.pos);
            }
        }
    }

    public String buildLogoUrl() {
        return "https://api.example/logo/" + logoFileName();
    }

    /**
     * Lower-cases the name, replaces each of ' " % : / space + * < > @ \ with '-', URL-encodes the
     * result as UTF-8 and appends .png. For example, "Canal+ HD" becomes "canal--hd.png". Any
     * exception gives an empty string.
     */
    public String logoFileName() {
        String encodedStr = "";
        try {
            String cleanName = name.toLowerCase().replaceAll("['\"%:/ +*<>@\\\\]", "-");
            encodedStr = URLEncoder.encode(cleanName, "UTF-8") + ".png";
        } catch (Exception e) {
            AppUtils.logMessage(true, "Error encoding bitmap filename: " + e.toString());
            e.printStackTrace();
            encodedStr = "";
        }
        return encodedStr;
    }

    /**
     * Returns customName unless it is empty, in which case it returns favTag; customName must not
     * be null.
     */
    public String displayName() {
        String customName = this.customName;
        return customName.isEmpty() ? this.favTag : customName;
    }

    /**
     * Locked either by the forced flag or because favTag is in AppState.lockedTags.
     */
    public boolean isLocked() {
        return this.forcedLock || AppState.lockedTags.contains(this.favTag);
    }

    /**
     * Returns null when the file is missing, cannot be opened, or holds data BitmapFactory cannot
     * decode.
     */
    public Bitmap loadCachedLogo() {
        String path = AppState.cachePath + "/" + logoFileName();
        File logoFile = new File(path);
        Bitmap bitmap = null;
        if (logoFile.exists()) {

            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(logoFile);
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                // An unreadable cache file yields no bitmap
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        AppUtils.logMessage(true, "Error closing img cache load stream: " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as PNG to the same path loadCachedLogo reads. A null bitmap is ignored,
     * and an existing file is kept unless overwrite is true.
     */
    public void cacheLogo(Bitmap bitmap, boolean overwrite) {
        if (bitmap != null) {
            String filePath = AppState.cachePath + "/" + logoFileName();
            File file = new File(filePath);
            if (file.exists() && !overwrite) {
                return;
            }
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
            } catch (IOException e) {
                AppUtils.logMessage(true, "Error writing logo to cache");
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        AppUtils.logMessage(true, "Error closing img cache saving stream: " + e.toString());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Movie{type=" + this.type + ", id=" + this.id + ", row=" + this.row + ",  pos=" + this.pos + ", category='" + this.category + '\'' + ", originalCategory='" + this.originalCategory + '\'' + ", name='" + this.name + '\'' + ", originalName='" + this.originalName + '\'' + ", favTag='" + this.favTag + '\'' + ", videoUrl='" + this.videoUrl + '\'' + ", originalVideoUrl='" + this.originalVideoUrl + '\'' + ", lastFoundUrl='" + null + '\'' + ", backgroundImageUrl='" + this.backgroundImageUrl + '\'' + ", cardImageUrl='" + this.cardImageUrl + '\'' + '}';
    }

    /**
     * This is an inner class, so each instance needs an enclosing Channel, and
     * LogoFetchErrorListener builds one with outer.new.
     */
    public class LogoImageRequest extends ImageRequest {
        public Channel channel;
        public Context context;

        @Override
        public Response<Bitmap> parseNetworkResponse(NetworkResponse networkResponse) {
            try {
                byte[] bArr = networkResponse.data;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bArr, 0, bArr.length);
                if (bitmap != null) {
                    channel.cacheLogo(bitmap, false);
                }

                Channel.this.startChannelPlayback(channel, context);
            } catch (Exception e) {

                Channel.this.startChannelPlayback(channel, context);
            }

            Cache.Entry parsed = HttpHeaderParser.parseCacheHeaders(networkResponse);
            return Response.success(null, parsed);
        }

        public LogoImageRequest(Context context, Channel channel, String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config config, Response.ErrorListener errorListener) {
            // A maxWidth and maxHeight of 0 tell ImageRequest not to scale the image.
            super(url, listener, maxWidth, maxHeight, null, null, errorListener);
            this.channel = channel;
            this.context = context;
        }
    }
}
