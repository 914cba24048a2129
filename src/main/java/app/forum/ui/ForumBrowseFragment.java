/*
 * Shows a forum module in two steps. onCreateView reads the module id, sets the activity title
 * from the module's name and inflates the frame. onViewCreated then puts that module's
 * ForumAccountFragment into the frame, and it needs moduleId from the earlier step.
 */
package app.forum.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.feeditem.util.ModuleNames;
import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.powerful.magic.spell.casting.R;

/**
 * Shows the forum module of its "ModuleId" argument: that module's ForumAccountFragment
 * ("ARG_MODULE_ID") in the forum_browse_frame child frame.
 */
public class ForumBrowseFragment extends Fragment {
    public long moduleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be present; a missing key reads as 0.
        moduleId = getArguments().getLong("ModuleId");
        ApplicationContext app = (ApplicationContext) getActivity().getApplicationContext();
        ((MainActivity) getActivity()).setActionBarTitle(ModuleNames.getDisplayName(app, app.database.getModule(moduleId).getName()));
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A kept instance already has its account fragment.
        if (getChildFragmentManager().findFragmentByTag("ForumAccountFragment") == null) {
            ForumAccountFragment accountFragment = new ForumAccountFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", moduleId);
            accountFragment.setArguments(args);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // The tag here is the one checked above, so a recreated view does not add a second
            // account fragment.
            ft.replace(R.id.forum_browse_frame, accountFragment, "ForumAccountFragment");
            ft.commit();
        }
    }
}
