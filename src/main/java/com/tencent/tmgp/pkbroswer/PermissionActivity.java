/*
 * Gates entry to the next screen behind a first-launch agreement page and a runtime permission
 * request. On the first launch onCreate shows the agreement layout, then scales and places its
 * buttons once layout has run, and waits for a tap. OK records the agreement in private
 * preferences and starts the permission request, while Cancel just closes the activity. Later
 * launches read the same preferences and either request permissions or go straight on, depending
 * on whether a request was already made. Every permission outcome, including the storage notice
 * dialog, ends in startLobby, which a static flag limits to one launch of PKWebviewActivity per
 * process.
 */
package com.tencent.tmgp.pkbroswer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import java.util.List;

public class PermissionActivity extends FragmentActivity {
    /**
     * Set once startLobby has launched the next activity; being static it lasts for the process,
     * so any later startLobby call only finishes this activity.
     */
    private static boolean hasLobby = false;
    /**
     * Permissions asked for in one batch, either after the agreement is accepted or on a later
     * launch that has not requested yet.
     */
    private String[] m_arrRequirePermissions = new String[]{
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * NEW_TASK and CLEAR_TOP make the launch clear any activities stacked above an existing
     * instance of this activity.
     */
    public static void lunch(Activity activity){
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Set to 1 only when the agreement screen is shown; nothing in this class sets it back.
     */
    public static int PerMissonType = 0;  //  当前处于哪个界面
             // 1 隐私政策界面

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same private preferences file is written by the OK button and by
        // startCheckPermission, so its two keys decide which path a later launch takes.
        SharedPreferences pref = getSharedPreferences("PermissionActivity", Context.MODE_PRIVATE);

        // 第二次走这里，之前已经赋了false了
        Boolean isFirstIn = pref.getBoolean("isFirstIn", true);

        // First launch, or every launch until OK is pressed: show the agreement screen instead of
        // requesting permissions.
        if(isFirstIn){
            PerMissonType = 1;
            setContentView(R.layout.yhxy);
            final ImageView imgBg = (ImageView)findViewById(R.id.imgBg);
            final Button okBtn = (Button) findViewById(R.id.okBtn);
            final Button cancelBtn = (Button) findViewById(R.id.cancelBtn);
            final Button yhxyBtn = (Button) findViewById(R.id.yhxyBtn);
            final Button yszcBtn = (Button) findViewById(R.id.yszcBtn);
            final Button xxgxBtn = (Button) findViewById(R.id.xxgxBtn);

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int iWidth = dm.widthPixels;
            int iHeight = dm.heightPixels;
            // Scale factors against a 1080 by 1920 design, taken from the short and long sides so
            // orientation does not matter; on 1080 by 2340 pixels, scalew = 1.0 and scaleh = 2340
            // / 1920 = 1.21875.
            final float scalew = (float) Math.min(iWidth, iHeight) / 1080;
            final float scaleh = (float) Math.max(iHeight, iWidth) / 1920;
            final float baseUnitW =  (float)Math.min(iWidth, iHeight) / 1080;

            // Sizes and positions depend on measured views, so they are set after the first layout
            // pass rather than right after setContentView.
            imgBg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so this runs once; the size changes below trigger another
                    // layout, and running again would scale the buttons a second time.
                    imgBg.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Widths use the long-side factor and heights the short-side one; with the
                    // factors above, a 300 by 100 button becomes (int)365.625 = 365 by 100.
                    okBtn.getLayoutParams().width = (int)((float)okBtn.getWidth() * scaleh);
                    okBtn.getLayoutParams().height = (int)((float)okBtn.getHeight() * scalew);

                    cancelBtn.getLayoutParams().width = (int)((float)cancelBtn.getWidth() * scaleh);
                    cancelBtn.getLayoutParams().height = (int)((float)cancelBtn.getHeight() * scalew);

                    yszcBtn.getLayoutParams().width = (int)((float)yszcBtn.getWidth() * scaleh);
                    yszcBtn.getLayoutParams().height = (int)((float)yszcBtn.getHeight() * scalew);

                    yhxyBtn.getLayoutParams().width = (int)((float)yhxyBtn.getWidth() * scaleh);
                    yhxyBtn.getLayoutParams().height = (int)((float)yhxyBtn.getHeight() * scalew);

                    xxgxBtn.getLayoutParams().width = (int)((float)xxgxBtn.getWidth() * scaleh);
                    xxgxBtn.getLayoutParams().height = (int)((float)xxgxBtn.getHeight() * scalew);

                    // getWidth still reports the size from the finished layout, so these calls
                    // apply the same scaled values as the layout params just set.
                    okBtn.setWidth((int)((float)okBtn.getWidth() * scaleh));
                    okBtn.setHeight((int)((float)okBtn.getHeight() * scalew));

                    cancelBtn.setWidth((int)((float)cancelBtn.getWidth() * scaleh));
                    cancelBtn.setHeight((int)((float)cancelBtn.getHeight() * scalew));

                    yszcBtn.setWidth((int)((float)yszcBtn.getWidth() * scaleh));
                    yszcBtn.setHeight((int)((float)yszcBtn.getHeight() * scalew));

                    yhxyBtn.setWidth((int)((float)yhxyBtn.getWidth() * scaleh));
                    yhxyBtn.setHeight((int)((float)yhxyBtn.getHeight() * scalew));

                    xxgxBtn.setWidth((int)((float)xxgxBtn.getWidth() * scaleh));
                    xxgxBtn.setHeight((int)((float)xxgxBtn.getHeight() * scalew));

                    // Offsets are in base units from the centre of imgBg. With baseUnitW = 1, okBtn
                    // starts 50 px right of centre, cancelBtn starts 450 px left of it, and both sit
                    // 220 px above the bottom.
                    okBtn.setX(imgBg.getLeft() + imgBg.getWidth() * 0.5f + baseUnitW * 50);
                    okBtn.setY(imgBg.getBottom() - baseUnitW * 220);

                    cancelBtn.setX(imgBg.getLeft() + imgBg.getWidth() * 0.5f - baseUnitW * 450);
                    cancelBtn.setY(imgBg.getBottom() - baseUnitW * 220);

                    // The three link buttons share one row, 700 base units above the bottom of
                    // imgBg.
                    yszcBtn.setY(imgBg.getBottom() - baseUnitW * 700);
                    yhxyBtn.setY(yszcBtn.getY());
                    xxgxBtn.setY(yszcBtn.getY());

                    yhxyBtn.setX(imgBg.getLeft() + imgBg.getWidth() * 0.5f - baseUnitW * 440);
                    // Each link button starts 20 base units after the previous one ends, using the
                    // scaled layout width; with baseUnitW = 1 and yhxyBtn 365 wide, yszcBtn starts
                    // at centre - 440 + 365 + 20 = centre - 55.
                    yszcBtn.setX(yhxyBtn.getX() + yhxyBtn.getLayoutParams().width + baseUnitW * 20);
                    xxgxBtn.setX(yszcBtn.getX() + yszcBtn.getLayoutParams().width + baseUnitW * 20);
                }
            });

            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before requesting permissions so the agreement screen is skipped on
                    // later launches; commit writes synchronously.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("isFirstIn", false);
                    editor.commit();
                    // Hides the agreement image; the activity stays open until a permission
                    // callback reaches startLobby.
                    imgBg.setVisibility(View.GONE);
                    startCheckPermission(m_arrRequirePermissions);
                }
            });
		    cancelBtn.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View v) {
				// Closes without storing anything, so the agreement screen appears again on the
				// next launch.
				finish();
			   }
		    });
            yhxyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the linked page in whatever app handles ACTION_VIEW for it; the two
                    // buttons below do the same with their own links.
                    Intent intent= new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse("https://privacy.example/privacyNew/service");
                    intent.setData(content_url);
                    startActivity(intent);
                }
            });
            yszcBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent= new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse("https://privacy.example/privacyNew/byyxw/privacy");
                    intent.setData(content_url);
                    startActivity(intent);
                }
            });
            xxgxBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent= new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse("https://sdklist.example/sdkNew/byyxw/sdkList");
                    intent.setData(content_url);
                    startActivity(intent);
                }
            });
        }else{
            // requirePerMission is true once startCheckPermission has run, so later launches go
            // straight to startLobby without asking again.
            Boolean perMission = pref.getBoolean("requirePerMission", false);
            if(perMission){
                startLobby();
            }else{
                startCheckPermission(m_arrRequirePermissions);
            }
        }
    }
    
    protected void onResume() {
    	super.onResume();
    }
    //初始化完成后，进入大厅
    private void startLobby() {
 	   // Every permission outcome and the dialog call this, so the static flag keeps the next
 	   // activity from being started twice in one process.
 	   if (PermissionActivity.hasLobby)
 	   {
 		   finish();
 		   return;
 	   }
	    PermissionActivity.hasLobby = true;

 	   Intent intent = new Intent();
 	   intent.setClass(PermissionActivity.this, PKWebviewActivity.class );
 	   startActivity(intent);
 	   // Finished after starting the next activity so back navigation does not return here.
 	   finish();
    }

   //权限申请
    protected void startCheckPermission(String[] permissions){
        // Any exception is printed and dropped, and then nothing here calls startLobby.
        try
        {
            SharedPreferences pref = getSharedPreferences("PermissionActivity", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Marked before the request is made, so even if the app is closed mid-request the next
            // launch goes straight to startLobby.
            editor.putBoolean("requirePerMission", true);
            editor.commit();
            // PermissionUtil attaches a fragment to this activity and passes it the permissions
            // and this listener.
            PermissionUtil permissionsUtil = new PermissionUtil(this);
            permissionsUtil.requestPermissions(permissions,new PermissionListener() {
                @Override
                public void onGranted() {
                    // Granted or denied, the flow continues to the next activity either way.
                    startLobby();
                }
                @Override
                public void onDenied(List<String> deniedPermissions) {
                    startLobby();
                }
                @Override
                public void onShouldShowRationale(List<String> rationalePermissions) {
                    // Flags start true and turn false when the matching storage permission is in
                    // the rationale list; for example, a list holding only WRITE_EXTERNAL_STORAGE
                    // sets WE false and shows the dialog.
                    boolean RE = true;
                    boolean WE = true;
                    for(int i = 0;i<rationalePermissions.size();i++){
                        if(rationalePermissions.get(i).equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                            WE = false;
                        }else if(rationalePermissions.get(i).equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)){
                            RE = false;
                        }
                    }
                    if(RE == false || WE == false){
                        showDialog("提示", "接下来我们将无法读取和储存您的账号信息,如果影响您的正常游戏,可在系统设置重新开启存储权限");
                    }else{
                        // No storage permission is in the list, so no notice is needed.
                        startLobby();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * The dialog cannot be cancelled, so its OK button is the only way on, and it always leads to
     * startLobby.
     */
    private void showDialog(String title, String msg) {
        DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PermissionActivity.this.startLobby();
                }
        };
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
                .setPositiveButton("OK", listener)
                .setCancelable(false)
                .create();
        dialog.show();
    }
}
