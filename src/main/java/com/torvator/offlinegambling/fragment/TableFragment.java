/*
 * Base for fragments that must react when a friend's or the user's own table is added, deleted or
 * updated, even while the fragment is hidden. A broadcast receiver, registered from attach to
 * detach, records the latest such table id and sets a pending flag. When the fragment next becomes
 * visible, through either setUserVisibleHint or onVisible, the subclass gets one onTableChanged
 * call and the flag is cleared. It also offers a bottom dialog that sends the user to install a
 * missing package.
 */
package com.torvator.offlinegambling.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.torvator.offlinegambling.R;
import com.torvator.offlinegambling.activity.GameSelectorActivity;
import com.torvator.offlinegambling.receiver.TableReceiver;
import com.torvator.offlinegambling.util.L;
import com.torvator.offlinegambling.util.Utils;

public abstract class TableFragment extends BaseFragment {
    private Dialog mInstallApplicationDialog;
    /**
     * Pending flag and id. Several changes before the fragment is shown collapse into a single
     * onTableChanged call that carries only the most recent table id.
     */
    private boolean mTableHasChanged = false;
    private String mChangeTableId = null;

    private TableReceiver mTableReceiver = new TableReceiver() {
        @Override
        public void onAddTable(String tableId, int addType) {
            super.onAddTable(tableId, addType);
            // Other table types are ignored and never trigger onTableChanged.
            if (addType == TableReceiver.TABLE_TYPE_FRIEND || addType == TableReceiver.TABLE_TYPE_SELF) {
                mChangeTableId = tableId;
                mTableHasChanged = true;
            }
        }

        @Override
        public void onDeleteTable(String tableId, int deleteType) {
            super.onDeleteTable(tableId, deleteType);
            if (deleteType == TableReceiver.TABLE_TYPE_FRIEND || deleteType == TableReceiver.TABLE_TYPE_SELF) {
                mChangeTableId = tableId;
                mTableHasChanged = true;
            }
        }

        @Override
        public void onUpdateTable(String tableId, int updateType) {
            super.onUpdateTable(tableId, updateType);
            if (updateType == TableReceiver.TABLE_TYPE_FRIEND || updateType == TableReceiver.TABLE_TYPE_SELF) {
                mChangeTableId = tableId;
                mTableHasChanged = true;
            }
        }
    };

    protected abstract void onTableChanged(String tableId);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on attach and removed on detach, so the receiver lives exactly as long as the
        // fragment is tied to its activity.
        getActivity().registerReceiver(mTableReceiver, TableReceiver.getIntentFilter());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(mTableReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        L.e(getClass().getSimpleName() + ",isVisibleToUser=" + isVisibleToUser + ",mTableHasChanged=" + mTableHasChanged);
        // Both visibility paths check and clear the same flag, so whichever runs first handles the
        // change and the other finds nothing pending.
        if (isVisibleToUser && mTableHasChanged) {
            onTableChanged(mChangeTableId);
            mTableHasChanged = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        L.e(getClass().getSimpleName() + ":onResume");
    }

    @Override
    public void onVisible(boolean isVisibleToUser) {
        super.onVisible(isVisibleToUser);
        if (isVisibleToUser && mTableHasChanged) {
            onTableChanged(mChangeTableId);
            mTableHasChanged = false;
        }
    }

    /**
     * Returns true when pkg is not installed and the dialog was shown, and false when pkg is
     * installed and nothing is shown.
     */
    public boolean showInstallApplicationDialog(final String pkg) {
        if (!Utils.checkApplicationIsInstalled(getActivity(), pkg)) {
            // The dialog is built once and then reused; requestFeature has to come before
            // setContentView, because Android rejects feature requests once content is set.
            if (mInstallApplicationDialog == null) {
                mInstallApplicationDialog = new Dialog(getActivity());
                Window window = mInstallApplicationDialog.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.Animation_Invite_Dialog);
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setContentView(R.layout.dialog_install_application);
            }

            // Listeners are set again on every call, so the download button uses the pkg of this
            // call and not the one the dialog was first built for.
            mInstallApplicationDialog.findViewById(R.id.tv_down).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInstallApplicationDialog.dismiss();
                    Intent intent = new Intent(getActivity(), GameSelectorActivity.class);
                    // Asks the selector screen to install pkg, which is passed under the Package
                    // extra.
                    intent.setAction(GameSelectorActivity.ACTION_INSTALL);
                    intent.putExtra("Package", pkg);
                    startActivity(intent);
                }
            });
            mInstallApplicationDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInstallApplicationDialog.dismiss();
                }
            });
            mInstallApplicationDialog.show();

            return true;
        }
        return false;
    }
}
