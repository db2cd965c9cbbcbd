package app.media;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Fragment base that keeps the host activity's hooks while the fragment is attached.
 */
public abstract class BaseFragment extends Fragment {
    public DownloadCallbacks callbacks;
    public boolean destroyed;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DownloadCallbacks) callbacks = (DownloadCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }
}
