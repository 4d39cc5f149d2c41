/*
 * Supplies the three pages of an intro pager, each built from one image, one heading and one line
 * of text chosen by position. instantiateItem inflates a page, adds it to the container and
 * returns the view itself as the page key, which isViewFromObject matches by identity and
 * destroyItem removes.
 */
package com.dravimex.moocha;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class WalkthroughSwipeAdapter extends PagerAdapter {
    private Activity ctx;
    private LayoutInflater layoutInflater;
    /**
     * Parallel to largeText and smallText; getCount uses this length, so all three arrays must
     * keep the same length and order, or instantiateItem reads past the end of a shorter one.
     */
    private int images[] = {
            R.drawable.sample_01,
            R.drawable.sample_02,
            R.drawable.sample_03
    };
    private String[] largeText={"Check `em out!","Search `em out!","Share with the world!"};
    private String[] smallText={"View real time traffic violations in your feed as they are posted",
            "Seeing someone driving recklessly? Search their vehicle number to see if they've been moo'd before",
            "Share what you see in Social Media and put the traffic violators to shame"};
    /**
     * Not read anywhere.
     */
    private int[] statusColors={Color.GREEN,Color.YELLOW,Color.RED};

    private Window window;

    public WalkthroughSwipeAdapter(Activity ctx,Window window) {
        this.ctx = ctx;
        this.window = window;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The inflater is fetched from the activity on every call; the page is inflated
        // unattached, so the container.addView below attaches it exactly once.
        layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = layoutInflater.inflate(R.layout.walkthrough_fragment, container, false);

        ImageView imageView =(ImageView) itemView.findViewById(R.id.backImage);
        imageView.setImageResource(images[position]);

        TextView largetext=(TextView) itemView.findViewById(R.id.largeText);
        largetext.setText(largeText[position]);

        TextView smalltext=(TextView) itemView.findViewById(R.id.smallText);
        smalltext.setText(smallText[position]);

        container.addView(itemView);
        return itemView;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view returned by instantiateItem, so it can be cast and removed directly.
        container.removeView((View) object);
    }
}
