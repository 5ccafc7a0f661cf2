/*
 * Refreshes the project list. run shows the progress indicator on the calling thread, then starts
 * a worker thread that reads every project from project_info, newest first, and each project's
 * segments from segment_info in segment_index order. Readable image and video segments, at most
 * eight per project, go into ProjectItem objects in activity.extraProjects. Those are then copied
 * into activity.projects on the UI thread, after which the adapter is notified and the progress
 * indicator hidden. When no projects exist, the empty view is shown and the list hidden instead.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortedex.chenyang.videopad.R;

import androidx.appcompat.app.ActionBar;

import app.common.AppContext;
import app.common.LayoutUtils;
import app.log.ErrorReporter;

/**
 * Background loader for project list activity
 */
public class ProjectLoader implements Runnable {

    public final ListProjectActivity activity;

    public ProjectLoader(ListProjectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // These view lookups and showProgress touch the UI, so run must be called on the UI
        // thread.
        final ImageView progressImage = (ImageView) activity.findViewById(R.id.progress_image);
        final ViewGroup contentContainer = (ViewGroup) activity.findViewById(R.id.list_project_activity_100000);
        final ActionBar actionBarHelper = activity.getSupportActionBar();

        // Without an action bar, no progress indicator is shown and no loading thread starts.
        if (actionBarHelper == null) {
            return;
        }

        LayoutUtils.showProgress(activity,
                progressImage, contentContainer,
                actionBarHelper.getCustomView().findViewById(R.id.list_project_bar_100002),
                actionBarHelper.getCustomView().findViewById(R.id.list_project_bar_100004));
        actionBarHelper.getCustomView().findViewById(R.id.list_project_bar_100002).setEnabled(true);

        Thread th = new Thread(new Runnable() {
            @SuppressLint("Range")
            @Override
            public void run() {
                // extraProjects is a staging list filled off the UI thread; activity.projects,
                // which the adapter reads, is changed only later inside runOnUiThread.
                activity.extraProjects.clear();

                SQLiteDatabase db;
                Cursor cur = null;
                Cursor segCur = null;
                try {
                    String[] projections = new String[]{"project_date_time", "project_title", "project_id"};
                    db = AppContext.dbHelper.getReadableDatabase();
                    // Projects are ordered newest first by project_date_time.
                    cur = db.query("project_info", projections, null, null, null, null, "project_date_time DESC");

                    if (cur.getCount() > 0) {
                        while (cur.moveToNext()) {
                            ProjectAdapter.ProjectItem projectItem = new ProjectAdapter.ProjectItem();

                            // Get date time
                            String dateTime = cur.getString(cur.getColumnIndex("project_date_time"));

                            // Get title
                            String title = cur.getString(cur.getColumnIndex("project_title"));
                            projectItem.title = title;

                            // Get project ID
                            String projectId = cur.getString(cur.getColumnIndex("project_id"));
                            projectItem.projectId = projectId;
                            // the Mid button opens the newest project, the first row
                            if (activity.projectName.length() < 1)
                                activity.projectName = projectId;

                            // Read segments
                            projections = new String[]{"segment_id", "segment_type", "segment_index", "thumbnai_path", "thumbnai_uri", "image_rotate", "brith_type", "segment_length", "segment_description", "image_uri"};
                            // One query runs per project, with the id bound as a parameter, and
                            // segment_index order sets the thumbnail order in the row.
                            segCur = AppContext.dbHelper.getReadableDatabase().query("segment_info", projections, "project_id=? ", new String[]{projectId}, null, null, "segment_index");

                            int count = segCur.getCount();
                            int segCount = 0;
                            if (count > 0) {
                                while (segCur.moveToNext()) {
                                    ProjectAdapter.SegmentItem segmentItem = new ProjectAdapter.SegmentItem();

                                    // Max segments
                                    if (segCount >= 8) {
                                        break;
                                    }

                                    // Segment type
                                    int type = segCur.getInt(segCur.getColumnIndex("segment_type"));
                                    segmentItem.segmentType = type;

                                    int birthType = segCur.getInt(segCur.getColumnIndex("brith_type"));

                                    // Only videos (0) and images (3) are kept, which matches the
                                    // types ProjectAdapter draws.
                                    if (type != 0 && type != 3) {
                                        continue;
                                    }

                                    // Image URI
                                    String imageUri = segCur.getString(segCur.getColumnIndex("image_uri"));
                                    segmentItem.imageUri = imageUri;

                                    // Description
                                    String description = segCur.getString(segCur.getColumnIndex("segment_description"));
                                    segmentItem.description = description;

                                    // Thumbnail Uri
                                    String thumbnailUri = segCur.getString(segCur.getColumnIndex("thumbnai_uri"));
                                    segmentItem.thumbnailUri = thumbnailUri;

                                    // Skip invalid image
                                    if (description != null && !description.isEmpty()) {
                                        if (!LayoutUtils.checkPath(segmentItem.description))
                                            continue;
                                    } else {
                                        if (!LayoutUtils.uriExists(Uri.parse(segmentItem.imageUri)))
                                            continue;
                                    }
                                    ++segCount;

                                    // Rotation
                                    int rotation = segCur.getInt(segCur.getColumnIndex("image_rotate"));
                                    segmentItem.rotation = rotation;

                                    // Video length
                                    if (segmentItem.segmentType == 0) {
                                        int lengthMs = segCur.getInt(segCur.getColumnIndex("segment_length"));
                                        segmentItem.lengthMs = lengthMs;
                                    }

                                    projectItem.segments.add(segmentItem);
                                }
                            }
                            segCur.close();

                            // Projects whose segments were all dropped are still listed, with an
                            // empty strip.
                            activity.extraProjects.add(projectItem);
                        }
                    } else {
                        // With no rows, the cursor is closed here and the thread returns early, so
                        // the list-swap runnable at the end never runs.
                        cur.close();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final ImageView progressImage = (ImageView) activity.findViewById(R.id.progress_image);
                                final ViewGroup contentContainer = (ViewGroup) activity.findViewById(R.id.list_project_activity_100000);

                                final ActionBar actionBarHelper = activity.getSupportActionBar();

                                if (actionBarHelper == null) {
                                    return;
                                }
                                LayoutUtils.hideProgress(activity,
                                        progressImage, contentContainer,
                                        actionBarHelper.getCustomView().findViewById(R.id.list_project_bar_100002),
                                        actionBarHelper.getCustomView().findViewById(R.id.list_project_bar_100004));
                                // Shows the empty-state view and hides the list instead of
                                // refreshing the adapter.
                                activity.emptyView.setVisibility(View.VISIBLE);
                                activity.projectList.setVisibility(View.INVISIBLE);
                            }
                        });
                        return;
                    }
                    cur.close();
                } catch (Exception e) {
                    @SuppressWarnings("unused")
                    String message = e.getMessage();
                    // Any failure is reported and both cursors are closed. Execution then
                    // continues to the swap below, so projects gathered before the failure are
                    // still shown.
                    ErrorReporter.report(e, AppContext.logDatabase);
                    if (segCur != null) segCur.close();
                    if (cur != null) cur.close();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.emptyView.setVisibility(View.GONE);
                        activity.projectList.setVisibility(View.VISIBLE);

                        // activity.projects is cleared and refilled in place, then the staging
                        // list is emptied so the next load starts from nothing.
                        activity.projects.clear();
                        activity.projects.addAll(activity.extraProjects);
                        activity.extraProjects.clear();
                        // notifyDataSetChanged makes the list redraw its rows from the new
                        // contents.
                        activity.adapter.notifyDataSetChanged();

                        final ImageView progressImage = (ImageView) activity.findViewById(R.id.progress_image);
                        final ViewGroup contentContainer = (ViewGroup) activity.findViewById(R.id.list_project_activity_100000);

                        final ActionBar actionBarHelper = activity.getSupportActionBar();

                        if (actionBarHelper == null) {
                            return;
                        }
                        LayoutUtils.hideProgress(activity,
                                progressImage, contentContainer,
                                actionBarHelper.getCustomView().findViewById(R.id.list_project_bar_100002),
                                actionBarHelper.getCustomView().findViewById(R.id.list_project_bar_100004));
                    }
                });
            }
        });
        // The database work runs on this new thread; run returns as soon as the thread has
        // started.
        th.start();
    }
}
