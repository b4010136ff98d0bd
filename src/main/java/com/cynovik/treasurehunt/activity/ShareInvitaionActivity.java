/*
 * Shows an invitation code passed in the starting intent and offers two actions. One shares a
 * message built from invitation_template through the system chooser; the other returns to the
 * start screen with the code attached. Without a code in the intent, the activity finishes before
 * inflating any layout. A separate share path, handled by onCreateDialog, builds its own picker:
 * it lists every activity that accepts plain-text ACTION_SEND, using ResolveInfoAdapter for labels
 * and icons, and launches the chosen one with an explicit copy of the intent.
 */
package com.cynovik.treasurehunt.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynovik.treasurehunt.Config;
import com.cynovik.treasurehunt.Constants;
import com.cynovik.treasurehunt.R;
import com.cynovik.treasurehunt.TreasureHuntApp;

import java.util.List;

public class ShareInvitaionActivity extends Activity {

    /**
     * Dialog id handled by onCreateDialog for the list of plain-text share targets.
     */
    private static final int DIALOG_SHARE_INVITAION = 1001;

    /**
     * Invitation code from the starting intent; non-null whenever the layout has been set up.
     */
    private String mInvitation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInvitation = getIntent().getStringExtra(Constants.INTENT_INVITAION_CODE);
        // Without a code there is nothing to show, so the screen closes at once and none of the
        // views below are looked up.
        if (null == mInvitation) {
            finish();
        } else {
            setContentView(R.layout.share_invitation);
            Typeface typeface = ((TreasureHuntApp) getApplication()).getTypeFaceShag();
            ((TextView) findViewById(R.id.title_invite_friends)).setTypeface(typeface);

            TextView invitationText = (TextView) findViewById(R.id.invitation_code);
            invitationText.setText(mInvitation);

            Button shareButton = (Button) findViewById(R.id.btn_send_invite_code);
            shareButton.setTypeface(typeface);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/*");
                    String text = String.format(getString(R.string.invitation_template), mInvitation);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    intent.putExtra(Intent.EXTRA_TITLE, text);
                    intent.putExtra(Intent.EXTRA_SUBJECT, text);
                    ShareInvitaionActivity.this.startActivity(Intent.createChooser(intent, "Share"));
                }
            });

            ((TextView) findViewById(R.id.unused_hint_send_invite_code)).setTypeface(typeface);
            ((TextView) findViewById(R.id.unused_hint_enter_game)).setTypeface(typeface);


            Button joinButton = (Button) findViewById(R.id.btn_enter_game);
            joinButton.setTypeface(typeface);
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ShareInvitaionActivity.this, Config.START_CLASS);
                    // CLEAR_TOP reuses an existing start screen in the task and closes the
                    // activities above it instead of stacking a new one. The code travels under
                    // the same extra key this screen was started with.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(Constants.INTENT_INVITAION_CODE, mInvitation);
                    ShareInvitaionActivity.this.startActivity(intent);
                }
            });

        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog result = null;

        switch (id) {
            //this dialog show list of application which can share plain text
            case DIALOG_SHARE_INVITAION:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String text = String.format(getString(R.string.invitation_template), mInvitation);

                intent.putExtra(Intent.EXTRA_TEXT, text);
                PackageManager packageManager = getPackageManager();
                // The matching activities are queried once, when the dialog is created. Their
                // positions line up with the adapter rows, which the click handler relies on to
                // pick the entry.
                final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setAdapter(new ResolveInfoAdapter(activities, packageManager), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        startResolvedActivity(intent, activities.get(position));
                    }
                });
                result = builder.create();

                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Copies the share intent and pins the copy to one package and activity class, so the chosen
     * app handles it directly without a chooser. The original intent stays generic for later
     * picks.
     */
    private void startResolvedActivity(Intent intent, ResolveInfo resolveInfo) {
        Intent newIntent = new Intent(intent);
        ActivityInfo ai = resolveInfo.activityInfo;
        newIntent.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
        startActivity(newIntent);

    }

    /**
     * Loads every target's label and icon up front into two arrays indexed like the ResolveInfo
     * list, so getView only reads from memory. An empty list gives a count of zero.
     */
    private static class ResolveInfoAdapter extends BaseAdapter {

        private String[] mLabels = null;
        private Drawable[] mIcons = null;

        public ResolveInfoAdapter(List<ResolveInfo> infos, PackageManager packageManager) {
            int size = infos.size();
            mLabels = new String[size];
            mIcons = new Drawable[size];
            ResolveInfo info;
            for (int i = 0; i < size; i++) {
                info = infos.get(i);
                mLabels[i] = info.loadLabel(packageManager).toString();
                mIcons[i] = info.loadIcon(packageManager);
            }
        }

        @Override
        public int getCount() {
            return mLabels.length;
        }

        @Override
        public Object getItem(int position) {
            return mLabels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a row the list passes back and inflates a new one only when convertView is
            // null; the icon and label are then overwritten for the current position.
            LinearLayout result = (LinearLayout) convertView;
            if (null == result) {
                LayoutInflater inflater;
                inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = (LinearLayout) inflater.inflate(R.layout.receive_invitation_activity, null);
            }

            ((ImageView) result.findViewById(R.id.activity_icon)).setImageDrawable(mIcons[position]);
            ((TextView) result.findViewById(R.id.activity_label)).setText(mLabels[position]);

            return result;
        }
    }
}
