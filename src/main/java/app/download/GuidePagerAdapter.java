/*
 * Supplies guide pages to a ViewPager: each page inflates guide_layout, loads the image for its
 * position through Picasso with a highlight-colour placeholder, and shows the matching label. URLs
 * and labels come from the SocialGuideFragment through static accessors. Each page view is added
 * on create, removed on destroy and serves as its own key object.
 */
package app.download;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.drasavik.videocutter.R;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class GuidePagerAdapter extends PagerAdapter {
    public final SocialGuideFragment guide;

    public GuidePagerAdapter(SocialGuideFragment guide) {
        this.guide = guide;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = AppUtils.inflateLayout(container, R.layout.guide_layout);
        ImageView helpImage = (ImageView) itemView.findViewById(R.id.help_image);
        RequestCreator requestCreator = Picasso.get().load(Uri.parse(SocialGuideFragment.getImageUrls(this.guide)[position]));
        requestCreator.placeholder(R.color.background_highlight);
        requestCreator.into(helpImage, null);
        ((TextView) itemView.findViewById(R.id.first_step)).setText(SocialGuideFragment.getLabels(this.guide)[position]);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // The count is fixed at 4, so both arrays need at least four entries or instantiateItem
        // indexes past their end.
        return 4;
    }
}
