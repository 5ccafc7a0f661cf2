package com.nortedex.chenyang.videopad.UILevel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nortedex.chenyang.videopad.R;

import common.AppContext;

import e.a_2;
import e.e_2;

import z4.c_2;

import java.util.ArrayList;
import java.util.List;

public class ListProjectActivity extends e_2 {
    public ListView projectList;
    public ProjectAdapter adapter;
    public List<ProjectAdapter.ProjectItem> projects;
    public List<ProjectAdapter.ProjectItem> extraProjects;
    public c_2 imageOptions;
    public DisplayMetrics metrics;
    public String projectName;
    public ViewGroup emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.projectName = "";
        setContentView(R.layout.activity_list_project);

        a_2 actionBarHelper = D();
        if(actionBarHelper != null){
            actionBarHelper.g(16);
            actionBarHelper.h(0.0f);

            actionBarHelper.e(R.layout.activity_list_project_action_bar_custom_view);

        }
        c_2.b_2 ImageOptionsBuilder = new c_2.b_2();
        ImageOptionsBuilder.h = true;
        ImageOptionsBuilder.i = false;
        ImageOptionsBuilder.b = R.drawable.dangkr_no_picture_small;
        ImageOptionsBuilder.c = R.drawable.dangkr_no_picture_small;
        ImageOptionsBuilder.a = R.drawable.dangkr_no_picture_small;
        ImageOptionsBuilder.a(Bitmap.Config.RGB_565);
        ImageOptionsBuilder.d(new d5.a_2());
        imageOptions = ImageOptionsBuilder.b();
        this.emptyView = findViewById(R.id.no_project_note);
        this.projectList = findViewById(R.id.project_note);
        getLayoutInflater();
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.adapter = new ProjectAdapter(this, this);
        projects = new ArrayList<>();
        extraProjects = new ArrayList<>();
        this.adapter.projects = projects;
        this.projectList.setAdapter(adapter);
    }
    @Override
    public void onResume(){
        super.onResume();
        projectName = "";

        runOnUiThread(new ProjectLoader(this));
    }
    public void OnClickedItem(View view) {
        Intent intent = new Intent(this, AddProjectActivity.class);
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
        if(projectName.length() < 1){
            return;
        }
        Intent intent = new Intent(this, AddProjectActivity.class);
        AppContext.projectKey = this.projectName;
        startActivity(intent);
    }
    public void OnClickedRightButton(View view) {
        Intent intent = new Intent(this, AddProjectActivity.class);
        AppContext.projectKey = "";
        startActivity(intent);
    }
    @Override
    public void onBackPressed(){
        finish();
    }
}
