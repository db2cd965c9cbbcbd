package app.download;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import b.u.a.a_2;

import com.drasavik.videocutter.R;

import d.i.b.E;
import d.i.b.K;

/**
 * Pager adapter over four guide pages. Each page shows the image URL and label at the same index.
 */
public class GuidePagerAdapter extends a_2 {
    public final SocialGuideFragment guide;

    public GuidePagerAdapter(SocialGuideFragment guide) {
        this.guide = guide;
    }

    @Override
    public Object a(ViewGroup container, int position) {
        View itemView = AppUtils.inflateLayout(container, R.layout.guide_layout);
        ImageView helpImage = (ImageView) itemView.findViewById(R.id.help_image);
        // Both arrays need at least four elements, or positions up to 3 throw
        // ArrayIndexOutOfBoundsException.
        K requestCreator = E.a().a(Uri.parse(SocialGuideFragment.getImageUrls(this.guide)[position]));
        requestCreator.a(R.color.background_highlight);
        requestCreator.a(helpImage, null);
        ((TextView) itemView.findViewById(R.id.first_step)).setText(SocialGuideFragment.getLabels(this.guide)[position]);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // Removes the view added when the page was created.
        container.removeView((View) object);
    }

    @Override
    public boolean a(View view, Object object) {
        // The page object is the view itself, so identity comparison matches them.
        return view == object;
    }

    @Override
    public int a() {
        // Fixed page count. It must not exceed either array's length.
        return 4;
    }
}
