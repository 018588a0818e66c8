/*
 * Shows a swipeable gallery of attachments: onCreateView inflates the layout and reads the
 * "attachments" list from the arguments. Only when that list has entries does it hand it to
 * initViews, which binds a MediaAdapter to the ViewPager and opens the page given by the
 * "position" argument.
 */
package com.telrivan.missions.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrivan.missions.R;
import com.telrivan.missions.adapters.MediaAdapter;
import com.telrivan.missions.models.Response.missionQuestions.Attachments;

import java.util.ArrayList;

/**
 * This fragment is used to display media(video or images)
 */
public class SlideAttachmentsFragment extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slide_attachments, container, false);

        ViewPager viewPager = view.findViewById(R.id.view_Pager);
        ArrayList<Attachments> attachmentsArrayList = getArguments().getParcelableArrayList("attachments");

        // An absent or empty list leaves the pager without an adapter, so nothing is shown and the
        // "position" argument is never read.
        if (attachmentsArrayList != null && !attachmentsArrayList.isEmpty()) {
            initViews(attachmentsArrayList, viewPager);
        }

        return view;
    }

    /**
     * This method is used to set the view pager adapter and set the current item
     *
     * @param mediaList
     * @param viewPager
     */
    public void initViews(ArrayList<Attachments> mediaList, ViewPager viewPager) {
        viewPager.setAdapter(new MediaAdapter(getActivity(), mediaList));

        // This runs after setAdapter so the pager already knows its page count; for example,
        // position 2 opens on the third attachment.
        viewPager.setCurrentItem(getArguments().getInt("position"));

    }
}
