/*
 * Grid adapter over activity.imageBitmaps. The list is read afresh on every call, so changes
 * appear once the grid is refreshed. Each cell reuses the channel grid layout with the favourite
 * star hidden, shows the bitmap and labels it with its pixel size. A null list counts as empty,
 * and a position past the end gives a null item.
 */
package app.core;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.galletor.ace.LogoSearchActivity;
import org.galletor.ace.R;

public class LogoGridAdapter extends BaseAdapter {
    public final LogoSearchActivity activity;

    public LogoGridAdapter(LogoSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        List<Bitmap> imageBitmaps = activity.imageBitmaps;
        if (imageBitmaps != null)
            return imageBitmaps.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        List<Bitmap> imageBitmaps = activity.imageBitmaps;
        if (imageBitmaps != null && position < imageBitmaps.size())
            return activity.imageBitmaps.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a bitmap only while the list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A recycled view is reused as is; a new view is inflated only when none is passed in.
        if (v == null) {
            LayoutInflater li = LayoutInflater.from(activity);
            v = li.inflate(R.layout.grid_layout, parent, false);
        }

        ImageView channelImage = v.findViewById(R.id.imageview_cover_art);
        ImageView channelStar = v.findViewById(R.id.imageview_favorite);
        channelStar.setVisibility(View.GONE);
        TextView channelLabel = v.findViewById(R.id.textview_channel_name);

        if (getItem(position) != null) {
            // set image source bitmap resolution
            Bitmap bitmap = (Bitmap) getItem(position);
            // A 300 by 200 bitmap is labelled "300x200".
            String labelText = bitmap.getWidth() + "x" + bitmap.getHeight();
            channelLabel.setText(labelText);
            channelImage.setImageBitmap(bitmap);
        }
        return v;
    }
}
