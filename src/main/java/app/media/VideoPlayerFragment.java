/*
 * Plays one local video file, given by the path argument, in a player borrowed from a shared pool,
 * and offers share, delete, back and orientation buttons. onViewCreated builds the media source,
 * the delete dialog and the click handlers. onPause and onResume carry the play state across
 * pauses in resumePlayback, and onDestroyView returns the player. When playback fails, the
 * controls are replaced by a button that opens the file elsewhere. Two listeners keep the
 * controller's visibility and the system bars in step in both directions.
 */
package app.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.drasavik.videocutter.R;
import com.drasavik.videocutter.SelfApplication;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;

import app.download.AppUtils;
import app.download.PlayerManager;

import java.io.File;

import util.StringUtils;

public class VideoPlayerFragment extends Fragment implements View.OnClickListener,
		PlayerControlView.VisibilityListener,
		View.OnSystemUiVisibilityChangeListener,
		Player.EventListener {

	public SimpleExoPlayer player;
	public PlayerView playerView;
	public File videoFile;
	public AlertDialog deleteDialog;
	/**
	 * Whether playback should run when the fragment resumes or the delete dialog closes; it is set
	 * true on setup, so the first onResume starts playing.
	 */
	public boolean resumePlayback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.video_final, container, false);
	}

	@Override
	public void onDestroyView() {
		// player is null before setup, after an early return, and after release, so every
		// lifecycle method checks it.
		// It is kept while the screen is only stopped, so a return to the screen plays on with it.
		if (player != null) {
			// Resets the player and drops this fragment's listener before it goes back to the
			// shared pool, so the next borrower starts clean, and detaches the view from it.
			player.stop(true);
			player.removeListener(this);
			PlayerManager.INSTANCE.releasePlayer(player);
			playerView.setPlayer(null);
			player = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Bundle bundle  = getArguments();
		// Without a path argument or with a missing file, the view is left unset, and player and
		// playerView remain null.
		if(bundle != null && bundle.containsKey("path")) {
			String path = bundle.getString("path", "");
			videoFile = new File(path);
			if(!videoFile.exists()) {
				return;
			}
			playerView = view.findViewById(R.id.player);
			DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
			FileDataSourceFactory dataSourceFactory = new FileDataSourceFactory();
			DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();

			Uri videoUri = Uri.fromFile(new File(path));
			ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
					.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).createMediaSource(MediaItem.fromUri(videoUri));
			// The player comes from PlayerManager's pool and must go back through releasePlayer,
			// which onDestroyView does.
			player = PlayerManager.INSTANCE.acquirePlayer();

			playerView.setPlayer(player);
			// Both flags true reset the position and the state, so a reused pooled player does not
			// continue from what it played before.
			player.prepare(videoSource, true, true);
			playerView.setControllerVisibilityListener(this);
			playerView.setOnSystemUiVisibilityChangeListener(this);
			Button nameView = view.findViewById(R.id.video_name);
			nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arrow_back_black_24dp, 0, 0, 0);
			nameView.setText(videoFile.getName());
			nameView.setOnClickListener(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			SpannableString msg = new SpannableString(StringUtils.concat("Are you sure you want to delete\n", path));
			// The span starts where the path begins, since the path ends the message: with the
			// 32-character prefix and a 10-character path, it covers characters 32 to 42.
			msg.setSpan(new ForegroundColorSpan(ContextCompat.getColor(SelfApplication.instance,R.color.secondary_color)), msg.length() - path.length(), msg.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

			builder.setMessage(msg).setPositiveButton(getResources().getString(R.string.action_ok), (dialog, id) -> {
				// The screen closes with RESULT_OK only when the file was actually deleted; a
				// failed delete leaves the dialog dismissed and playback paused.
				if (videoFile.delete() && getActivity() != null) {
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				}
			}).setNegativeButton(getResources().getString(R.string.action_cancel), (dialog, id) -> {
				// Cancel and back both restore the play state saved when the delete button was
				// pressed.
				player.setPlayWhenReady(resumePlayback);
			}).setOnCancelListener((dialog) -> {
				player.setPlayWhenReady(resumePlayback);
			});
			deleteDialog = builder.create();

			view.findViewById(R.id.delete_video).setOnClickListener(this);
			view.findViewById(R.id.v_share).setOnClickListener(this);
			view.findViewById(R.id.exo_full).setOnClickListener(this);
			resumePlayback = true;

			// Receive player events, e.g. playback errors
			player.addListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.v_share) {
			AppUtils.shareFile(videoFile, getActivity());
		} else if(v.getId() == R.id.video_name && getActivity() != null) {
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		} else if(v.getId() == R.id.delete_video) {
			// The current play state is saved before pausing, so closing the dialog without
			// deleting can restore it.
			resumePlayback = player.getPlayWhenReady();
			player.setPlayWhenReady(false);
			deleteDialog.show();
		} else if (v.getId() == R.id.exo_full) {
			// Switches between fixed landscape and fixed portrait, based on the current
			// orientation.
			boolean portraitMode = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			if(portraitMode) {
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (v.getId() == R.id.play_outside) {
			// The play_outside view gets this listener only from onPlayerError.
			AppUtils.openFile(videoFile, getActivity());
		}

	}


	@Override
	public void onVisibilityChange(int visibility) {
		// Hides the system bars in immersive mode when the controller disappears, and shows them
		// again when it appears.
		boolean uiVisible = (visibility == View.VISIBLE);
		if (!uiVisible) {
			playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE);
		}
		else playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// System bars coming back, for example after a swipe, are detected by the cleared
		// fullscreen flag and bring the controller back too.
		final boolean uiVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
		if (uiVisible) {
			playerView.showController();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(player != null) {
			player.setPlayWhenReady(resumePlayback);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(player != null) {
			// Playback is paused only when it was running, and the saved value lets onResume
			// restore exactly the earlier state.
			resumePlayback = player.getPlayWhenReady();
			if(resumePlayback) player.setPlayWhenReady(false);
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// getView() is null once the view is gone. In that case the error is ignored.
		View view = getView();
		if (view != null) {
			view.findViewById(R.id.playback_controls).setVisibility(View.GONE);
			View outsideButtonView = view.findViewById(R.id.play_outside);
			outsideButtonView.setVisibility(View.VISIBLE);
			outsideButtonView.setOnClickListener(this);
		}
	}
}
