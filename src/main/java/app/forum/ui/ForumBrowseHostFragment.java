/*
 * Hosts the forum browse screen as a child fragment inside its own root frame. onCreateView reads
 * the module id from the arguments and inflates the root layout. onActivityCreated then posts a
 * task that adds a ForumBrowseFragment carrying that id, unless the child manager already holds
 * one under the same tag. onResume registers this fragment with the MainActivity through a
 * FragmentCallback.
 */
package app.forum.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.powerful.magic.spell.casting.R;

import app.callback.FragmentCallback;
import app.util.ErrorLogger;

public class ForumBrowseHostFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Posting with zero delay runs the child setup on a later pass of the main looper, not
            // inside the lifecycle callback; the isAdded check covers the fragment being detached
            // before the task runs.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isAdded()) {
                        return;
                    }
                    // Looking up the tag first keeps a second browse fragment from being added
                    // when the child manager already holds one, such as a retained instance after
                    // a configuration change.
                    Fragment browseFragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
                    if (browseFragment == null) {
                        browseFragment = new ForumBrowseFragment();
                        Bundle args = new Bundle();
                        args.putLong("ModuleId", moduleId);
                        browseFragment.setArguments(args);
                        // Set retain instance so the fragment does not get
                        // recreate when orientation is changed
                        browseFragment.setRetainInstance(true);
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.replace(R.id.forum_browse_root_frame, browseFragment, "ForumBrowseFragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // moduleId must be set here, before the task posted in onActivityCreated reads it. A
        // fragment created without arguments would fail at this call.
        moduleId = getArguments().getLong("ModuleId");
        // Define layout
        return inflater.inflate(R.layout.forum_browse_root, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            this.setMenuVisibility(true);
            final MainActivity activity = (MainActivity) getActivity();
            // Each resume installs a new callback bound to this fragment. The cast assumes the
            // host is a MainActivity; any failure is logged, not thrown.
            activity.setFragmentCallback(new FragmentCallback(activity, this));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
