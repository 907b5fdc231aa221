/*
 * Fragment whose whole view is the fragment_personal_info layout, inflated without attaching to
 * the container; PersonalInfo inflates the same layout.
 */
package com.seltenia.STJOSEPH;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class OtherInfo extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_info, container, false);
    }
}
