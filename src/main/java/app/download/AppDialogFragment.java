package app.download;

import androidx.fragment.app.Fragment;

/**
 * Adds no members; all behaviour comes from Fragment.
 */
public class AppDialogFragment extends Fragment {
}
