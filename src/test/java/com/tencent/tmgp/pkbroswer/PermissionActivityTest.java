/*
 * Drives the launcher gate under Robolectric: the agreement screen and its layout scaling, the
 * saved preferences, the permission request and how each answer leads to the lobby. Helpers launch
 * the gate from the manifest's launch intent, click agree, and answer the pending request the way
 * the system would. Static gate state outlives a test, so @Before resets it. Most tests end in
 * assertLobby, which consumes the next started intent, so the order of started intents matters.
 */
package com.tencent.tmgp.pkbroswer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    private static final String[] REQUIRED = {Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};
    /**
     * Extra key under which a permission request intent carries its names; answer reads it and
     * sends the same key back with the results.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** hasLobby lasts for the process, which here is the whole test run. */
    @Before
    public void newProcess() throws Exception {
        // hasLobby is private, so it is reached by reflection; the null receiver works because the
        // field is static.
        Field hasLobby = PermissionActivity.class.getDeclaredField("hasLobby");
        hasLobby.setAccessible(true);
        hasLobby.setBoolean(null, false);
        PermissionActivity.PerMissonType = 0;
    }

    /** The launcher activity that the manifest names, as the launcher starts it. */
    @SuppressWarnings("unchecked")
    private static ActivityController<PermissionActivity> launcher() throws Exception {
        // The class comes from the manifest's launch intent rather than being named; the unchecked
        // cast holds only while that entry is PermissionActivity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity((Class<PermissionActivity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    private static PermissionActivity launch() throws Exception {
        // setup runs create through visible, so the gate has already made its first decision when
        // this returns.
        return launcher().setup().get();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name must match the one the gate writes, or the key
        // checks read an empty file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PermissionActivity", 0);
    }

    private static PermissionActivity agree() throws Exception {
        PermissionActivity gate = launch();
        gate.findViewById(R.id.okBtn).performClick();
        return gate;
    }

    /** Answers the gate's pending permission request as the system does. */
    private static void answer(Activity gate, int result) {
        // The permission request shows up as a started activity; it must be the next one pending,
        // and reading it consumes it.
        Intent request = shadowOf(gate).getNextStartedActivity();
        // One result per requested name, all the same, e.g. four names answered DENIED give four
        // DENIED entries.
        int[] results = new int[request.getStringArrayExtra(NAMES).length];
        Arrays.fill(results, result);
        shadowOf(gate).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, request.getStringArrayExtra(NAMES))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Runs work the gate posted while handling the result, such as starting the lobby, before
        // the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    private static Intent assertLobby(Activity gate) {
        // Consumes the next started intent; the intent is returned so lobbyShowsTheLobbyPage can
        // build the lobby from it.
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(PKWebviewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
        return next;
    }

    private static void rationale(Activity gate, String permission) {
        // Set before answer, so the fragment sees it when it sorts the denials.
        shadowOf(gate.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }

    @Test
    public void firstLaunchShowsAgreementScreen() throws Exception {
        PermissionActivity gate = launch();
        assertTrue(gate.getApplication() instanceof MyActionApplication);
        assertEquals(1, PermissionActivity.PerMissonType);
        for (int id : new int[]{R.id.okBtn, R.id.cancelBtn, R.id.yhxyBtn, R.id.yszcBtn, R.id.xxgxBtn}) {
            Button button = gate.findViewById(id);
            assertTrue(button.isShown());
            System.out.println(gate.getResources().getResourceEntryName(id) + ": " + button.getText());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    public void firstLayoutScalesAndPlacesButtonsOnce() throws Exception {
        // create only, so the listener below is attached before the first layout pass.
        ActivityController<PermissionActivity> controller = launcher().create();
        PermissionActivity gate = controller.get();
        View imgBg = gate.findViewById(R.id.imgBg);
        View ok = gate.findViewById(R.id.okBtn);
        View yhxy = gate.findViewById(R.id.yhxyBtn);
        View yszc = gate.findViewById(R.id.yszcBtn);
        int[] before = new int[3]; // okBtn's width and height, yhxyBtn's width, at the first layout
        imgBg.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Keeps the first non-zero size of okBtn, from before the gate rescales it; later
            // passes would see scaled sizes.
            if (before[0] == 0) {
                before[0] = ok.getWidth();
                before[1] = ok.getHeight();
                before[2] = yhxy.getWidth();
            }
        });
        controller.start().resume().visible();
        shadowOf(getMainLooper()).idle();

        // 1080 x 2340 px: scalew = 1, scaleh = 2340 / 1920; widths take scaleh, heights scalew.
        assertEquals(1080, imgBg.getWidth());
        // 2340 / 1920 is exactly 1.21875, so the truncated product matches the gate's width, e.g.
        // a 200 px button becomes 243.
        assertEquals((int) (before[0] * 1.21875f), ok.getLayoutParams().width);
        assertEquals(before[1], ok.getLayoutParams().height);
        // Expected positions are absolute pixels for this screen; Y is measured up from the bottom
        // of imgBg, e.g. okBtn sits 220 px above it.
        assertEquals(590f, ok.getX(), 0.01f);
        assertEquals(imgBg.getBottom() - 220f, ok.getY(), 0.01f);
        assertEquals(90f, gate.findViewById(R.id.cancelBtn).getX(), 0.01f);
        assertEquals(100f, yhxy.getX(), 0.01f);
        // The document buttons sit 20 px apart at their scaled widths, so none overlaps the next.
        View xxgx = gate.findViewById(R.id.xxgxBtn);
        assertEquals((int) (before[2] * 1.21875f), yhxy.getWidth());
        assertEquals(100f + yhxy.getWidth() + 20f, yszc.getX(), 0.01f);
        assertEquals(yszc.getX() + yszc.getWidth() + 20f, xxgx.getX(), 0.01f);
        assertEquals(imgBg.getBottom() - 700f, yszc.getY(), 0.01f);
        assertEquals(yszc.getY(), xxgx.getY(), 0.01f);
    }

    @Test
    public void declineClosesAndSavesNothing() throws Exception {
        PermissionActivity gate = launch();
        gate.findViewById(R.id.cancelBtn).performClick();
        assertTrue(gate.isFinishing());
        // With no isFirstIn key the next launch still counts as a first one, which the last line
        // checks.
        assertFalse(prefs().contains("isFirstIn"));
        assertTrue(launch().findViewById(R.id.okBtn).isShown());
    }

    @Test
    public void documentButtonsOpenTheirAddresses() throws Exception {
        PermissionActivity gate = launch();
        int[] ids = {R.id.yhxyBtn, R.id.yszcBtn, R.id.xxgxBtn};
        String[] urls = {"https://privacy.example/privacyNew/service",
                "https://privacy.example/privacyNew/byyxw/privacy", "https://sdklist.example/sdkNew/byyxw/sdkList"};
        for (int i = 0; i < ids.length; i++) {
            // Each click leaves its own ACTION_VIEW intent, read back in the same order as the
            // ids.
            gate.findViewById(ids[i]).performClick();
            Intent intent = shadowOf(gate).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
        }
    }

    @Test
    public void lunchStartsTheGateWithNewTaskAndClearTop() throws Exception {
        PermissionActivity gate = launch();
        PermissionActivity.lunch(gate);
        Intent intent = shadowOf(gate).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // Masked, so other flags on the intent don't fail the check.
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void agreeSavesHidesAndAsksForThePermissions() throws Exception {
        PermissionActivity gate = agree();
        // Defaults are the opposite of the expected values, so a missing key fails.
        assertFalse(prefs().getBoolean("isFirstIn", true));
        assertTrue(prefs().getBoolean("requirePerMission", false));
        assertEquals(View.GONE, gate.findViewById(R.id.imgBg).getVisibility());
        assertArrayEquals(REQUIRED, shadowOf(gate).getNextStartedActivity().getStringArrayExtra(NAMES));
    }

    @Test
    public void grantedOrDeniedOpensTheLobby() throws Exception {
        for (int result : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            // @Before runs once per test, so each pass of the loop repeats the reset and clears
            // preferences itself.
            newProcess();
            prefs().edit().clear().commit();
            PermissionActivity gate = agree();
            answer(gate, result);
            assertLobby(gate);
        }
    }

    @Test
    public void storageRationaleShowsNoticeWhoseOkOpensTheLobby() throws Exception {
        PermissionActivity gate = agree();
        rationale(gate, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(gate, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // Nothing starts while the notice is up; the lobby follows only its positive button.
        assertNull(shadowOf(gate).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertLobby(gate);
    }

    @Test
    public void otherRationaleOnlyOpensTheLobby() throws Exception {
        PermissionActivity gate = agree();
        rationale(gate, Manifest.permission.READ_PHONE_STATE);
        answer(gate, PackageManager.PERMISSION_DENIED);
        // A rationale on READ_PHONE_STATE brings no notice; only the storage case does.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertLobby(gate);
    }

    @Test
    public void alreadyGrantedOpensTheLobbyWithoutAsking() throws Exception {
        // With every permission held the fragment calls onGranted without a system request, so the
        // next started intent is the lobby itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(REQUIRED);
        assertLobby(agree());
    }

    @Test
    public void laterLaunchesAskOnceThenOpenTheLobbyAtOnce() throws Exception {
        // Preferences are kept across both launches and only static state is reset, so the second
        // launch sees what the first stored.
        prefs().edit().putBoolean("isFirstIn", false).commit();
        assertArrayEquals(REQUIRED, shadowOf(launch()).getNextStartedActivity().getStringArrayExtra(NAMES));
        newProcess();
        assertLobby(launch());
    }

    @Test
    public void lobbyOpensOncePerProcess() throws Exception {
        prefs().edit().putBoolean("isFirstIn", false).putBoolean("requirePerMission", true).commit();
        // hasLobby is not reset here, so the second gate finishes without starting anything.
        assertLobby(launch());
        PermissionActivity again = launch();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void lobbyShowsTheLobbyPage() throws Exception {
        prefs().edit().putBoolean("isFirstIn", false).putBoolean("requirePerMission", true).commit();
        Activity lobby = Robolectric.buildActivity(PKWebviewActivity.class, assertLobby(launch())).setup().get();
        // The WebView is the only child of the content frame because the lobby passes it straight
        // to setContentView.
        WebView webView = (WebView) ((ViewGroup) lobby.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(lobby.getString(R.string.lobby_url), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void permissionUtilSharesOneFragmentAndTellsTheLatestListener() throws Exception {
        PermissionActivity gate = launch();
        List<String> told = new ArrayList<>();
        new PermissionUtil(gate).requestPermissions(REQUIRED, listener("first", told));
        new PermissionUtil(gate).requestPermissions(REQUIRED, listener("second", told));
        // Two utilities but one fragment, so the second reuses it and its listener replaces the
        // first.
        assertEquals(1, gate.getSupportFragmentManager().getFragments().size());
        answer(gate, PackageManager.PERMISSION_DENIED);
        assertEquals("second denied", told.get(told.size() - 1));
        assertFalse(told.toString().contains("first"));
    }

    private static PermissionListener listener(String name, List<String> told) {
        return new PermissionListener() {
            public void onGranted() {
                told.add(name + " granted");
            }

            public void onDenied(List<String> deniedPermissions) {
                told.add(name + " denied");
            }

            public void onShouldShowRationale(List<String> rationalePermissions) {
                told.add(name + " rationale");
            }
        };
    }
}
