/*
 * Lists saved projects and opens AddProjectActivity for one of them. The project to open is passed
 * through the static AppContext.projectKey, which is set just before each start. onCreate hands
 * the adapter an empty projects list owned by this activity. Each onResume clears projectName and
 * runs a ProjectLoader built with this activity. An empty key starts a new project, a tapped row
 * passes its tag, and the middle button passes projectName but does nothing while it is empty.
 */
package com.nortedex.chenyang.videopad.UILevel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nortedex.chenyang.videopad.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.common.AppContext;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class ListProjectActivity extends AppCompatActivity {
    public ListView projectList;
    public ProjectAdapter adapter;
    public List<ProjectAdapter.ProjectItem> projects;
    public List<ProjectAdapter.ProjectItem> extraProjects;
    public DisplayImageOptions imageOptions;
    public DisplayMetrics metrics;
    public String projectName;
    public ViewGroup emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // projectName starts empty, so the middle button is inert until something sets a name.
        this.projectName = "";
        setContentView(R.layout.activity_list_project);

        ActionBar actionBarHelper = getSupportActionBar();
        if(actionBarHelper != null){
            actionBarHelper.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBarHelper.setElevation(0.0f);

            actionBarHelper.setCustomView(R.layout.activity_list_project_action_bar_custom_view);

        }
        DisplayImageOptions.Builder ImageOptionsBuilder = new DisplayImageOptions.Builder();
        ImageOptionsBuilder.cacheInMemory(true);
        ImageOptionsBuilder.cacheOnDisk(false);
        ImageOptionsBuilder.showImageForEmptyUri(R.drawable.dangkr_no_picture_small);
        ImageOptionsBuilder.showImageOnFail(R.drawable.dangkr_no_picture_small);
        ImageOptionsBuilder.showImageOnLoading(R.drawable.dangkr_no_picture_small);
        ImageOptionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);
        ImageOptionsBuilder.displayer(new SimpleBitmapDisplayer());
        imageOptions = ImageOptionsBuilder.build();
        this.emptyView = findViewById(R.id.no_project_note);
        this.projectList = findViewById(R.id.project_note);
        getLayoutInflater();
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.adapter = new ProjectAdapter(this, this);
        projects = new ArrayList<>();
        extraProjects = new ArrayList<>();
        // The adapter receives the same list object, so entries added to projects later appear
        // once the adapter is notified.
        this.adapter.projects = projects;
        this.projectList.setAdapter(adapter);
    }
    @Override
    public void onResume(){
        super.onResume();
        projectName = "";

        // onResume runs on the UI thread, so runOnUiThread runs the loader immediately rather than
        // posting it.
        runOnUiThread(new ProjectLoader(this));
    }
    public void OnClickedItem(View view) {
        Intent intent = new Intent(this, AddProjectActivity.class);
        // The tapped row's tag is taken as the project key.
        AppContext.projectKey = (String) view.getTag();
        startActivity(intent);

    }
    public void OnClickedLeftButton(View view) {
        finish();
    }
    public void OnClickedMidButton(View view) {
        if(projectName == null){
            return;
        }
        // A null or empty projectName leaves the click without effect.
        if(projectName.length() < 1){
            return;
        }
        Intent intent = new Intent(this, AddProjectActivity.class);
        AppContext.projectKey = this.projectName;
        startActivity(intent);
    }
    public void OnClickedRightButton(View view) {
        Intent intent = new Intent(this, AddProjectActivity.class);
        // An empty key tells AddProjectActivity that no existing project was chosen.
        AppContext.projectKey = "";
        startActivity(intent);
    }
    @Override
    public void onBackPressed(){
        finish();
    }
}
