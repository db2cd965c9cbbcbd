package app.download;

import support.fragment.BaseDialogFragment;

/**
 * Adds no members; all behaviour comes from BaseDialogFragment.
 */
public class AppDialogFragment extends BaseDialogFragment {
}
