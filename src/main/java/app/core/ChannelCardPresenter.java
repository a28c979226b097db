/*
 * Leanback presenter that renders each Channel as an ImageCardView. onCreateViewHolder builds a
 * card whose background follows its selection state, onBindViewHolder fills in the title, image,
 * lock overlay and long-click handler from a Channel, and onUnbindViewHolder drops the images. A
 * channel whose type is "button" becomes a plus-sign card instead of a channel card. The lock
 * display depends on the global AppState flags unlocked and unlockAttempts, which are read each
 * time a card is bound.
 */
package app.core;

import android.view.View;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import org.galletor.ace.R;

/**
 * Binds Channel items to cards. The colours, badge and lock drawables are loaded in onCreateViewHolder()
 * before onBindViewHolder() uses them.
 */
public class ChannelCardPresenter extends Presenter {

    /**
     * Taken from the first parent seen in onCreateViewHolder and then kept; while it is null,
     * onBindViewHolder leaves a button card without its plus icon.
     */
    public Context context;
    /**
     * Background colours for unselected and selected cards, read by the setSelected override of
     * every card this presenter creates.
     */
    public int defaultColor;
    public int selectedColor;
    /**
     * Shown as the main image when the channel produces no bitmap of its own.
     */
    public Bitmap placeholderBadge;
    /**
     * The red lock replaces this one after repeated unlock attempts.
     */
    public Drawable lockDrawable;
    public Drawable lockRedDrawable;

    @Override
    public void onBindViewHolder(final Presenter.ViewHolder viewHolder, final Object item) {

        final String name;
        ImageCardView card = (ImageCardView) viewHolder.view;
        Channel channel = (Channel) item;
        // The type is compared ignoring case, so "Button" also counts; type must not be null.
        boolean isAddButton = channel.type.equalsIgnoreCase("button");
        // While locked, a locked channel shows "..." instead of its name, together with the lock
        // overlay below.
        name = (channel.isLocked() && !AppState.unlocked) ? "..." : channel.name;
        // 4 and 0 are View.TEXT_ALIGNMENT_CENTER and TEXT_ALIGNMENT_INHERIT, so only the add
        // button's title is centred.
        card.setTextAlignment(isAddButton ? 4 : 0);
        card.setTitleText(name);
        card.setPadding(20, 10, 20, 10);
        if (isAddButton) {
            Context ctx = this.context;
            if (ctx != null) {
                card.setMainImageScaleType(ImageView.ScaleType.FIT_CENTER);
                card.setMainImage(ctx.getResources().getDrawable(android.R.drawable.btn_plus, ctx.getTheme()));
            }
            // Cards are recycled, so a lock overlay left on this view by an earlier channel has to
            // be cleared.
            card.getMainImageView().setForeground(null);
        } else {
            // The size is set on every bind because a recycled view may have been a button card;
            // 320 by 180 is a 16:9 frame.
            final int width = 320;
            final int height = 180;
            ViewGroup.LayoutParams layoutParams = card.getMainImageView().getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            card.getMainImageView().setLayoutParams(layoutParams);
            final Bitmap bitmap = channel.createPlaceholderBitmap();
            if (bitmap != null) {
                card.setMainImageScaleType(ImageView.ScaleType.FIT_CENTER);
                card.getMainImageView().setImageBitmap(bitmap);
            } else {
                card.getMainImageView().setImageBitmap(placeholderBadge);
            }

            if (channel.isLocked() && !AppState.unlocked) {
                Drawable lockFg;
                // The red lock is used once unlockAttempts reaches 5.
                if (AppState.unlockAttempts < 5) {
                    lockFg = lockDrawable;
                } else {
                    lockFg = lockRedDrawable;
                }
                card.getMainImageView().setForeground(lockFg);
                // 128 out of 255 makes the lock about half transparent, so the channel image shows
                // through. The alpha is set on the shared Drawable, so it applies to every card
                // that shows that drawable.
                card.getMainImageView().getForeground().setAlpha(128);
            } else {
                card.getMainImageView().setForeground(null);
            }

            // A new listener holding this presenter is made on each bind; button cards get none
            // here.
            card.setOnLongClickListener(new ChannelLongClickListener(this));
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(final ViewGroup parent) {
        // Only the first parent's context is kept, but the colours and drawables below are
        // reloaded from it on every call.
        if (this.context == null) {
            this.context = parent.getContext();
        }
        this.defaultColor = this.context.getResources().getColor(R.color.default_background, context.getTheme());
        this.selectedColor = this.context.getResources().getColor(R.color.selected_background, context.getTheme());
        this.placeholderBadge = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.nobadge);
        this.lockDrawable = this.context.getResources().getDrawable(R.drawable.parent_lock, context.getTheme());
        this.lockRedDrawable = this.context.getResources().getDrawable(R.drawable.parent_lock_red, context.getTheme());

        // Subclassed so that a selection change recolours both the card and its info strip between
        // defaultColor and selectedColor.
        FrameLayout card = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                int color;
                if (selected) {
                    color = selectedColor;
                } else {
                    color = defaultColor;
                }
                setBackgroundColor(color);
                findViewById(R.id.info_field).setBackgroundColor(color);
                super.setSelected(selected);
            }
        };

        TextView title = (TextView) card.findViewById(R.id.title_text);
        title.setTextAppearance(R.style.ShadowText);
        TextView content = (TextView) card.findViewById(R.id.content_text);
        content.setTextAppearance(R.style.ShadowText);
        title.setTextSize(18f);
        // GONE rather than INVISIBLE, so the content line takes no space.
        content.setVisibility(View.GONE);
        card.setFocusable(true);
        card.setFocusableInTouchMode(true);
        // Starts with the unselected colour, the same as setSelected(false) would apply.
        card.setBackgroundColor(this.defaultColor);
        card.findViewById(R.id.info_field).setBackgroundColor(this.defaultColor);
        return new Presenter.ViewHolder(card);
    }

    @Override
    public void onUnbindViewHolder(final Presenter.ViewHolder viewHolder) {
        ImageCardView card = (ImageCardView) viewHolder.view;
        // Drops the image references so that an unbound card no longer holds its bitmaps.
        card.setBadgeImage(null);
        card.setMainImage(null);
    }

}
