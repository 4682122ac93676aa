/*
 * Carries table add, delete and update notifications as broadcasts. sendBroadcast packs a table id
 * and a type into an intent for an action. onReceive unpacks them and routes by action to one of
 * three hooks, which do nothing here and are meant to be overridden. The filter matches all three
 * actions, so one registration receives every kind of table change.
 */
package com.torvator.offlinegambling.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torvator.offlinegambling.util.L;

/**
 * Receives table add, delete or update broadcasts and passes them to the matching hook.
 *
 */
public class TableReceiver extends BroadcastReceiver {

    public static final String ACTION_ON_TABLE_DELETE = "com.torvator.offlinegambling.table.delete";
    public static final String ACTION_ON_TABLE_ADD = "com.torvator.offlinegambling.table.add";
    public static final String ACTION_ON_TABLE_UPDATE = "com.torvator.offlinegambling.table.update";
    /**
     * Type codes travel in the "TableType" extra and reach the hooks unchanged.
     */
    public static final int TABLE_TYPE_SELF = 0;
    public static final int TABLE_TYPE_FRIEND = 1;
    public static final int TABLE_TYPE_NEAR = 2;
    public static final int TABLE_TYPE_EXPLORE = 3;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        // The "TableId" and "TableType" keys must match the ones sendBroadcast writes.
        String tableId = extras.getString("TableId");
        // getInt yields 0 when the extra is absent, which reads as TABLE_TYPE_SELF.
        int type = extras.getInt("TableType");
        L.e("接收到牌桌改变消息:" + action + ",tableId=" + tableId);
        // An action outside the three constants is still logged, but no hook is called.
        if (ACTION_ON_TABLE_ADD.equals(action)) {
            onAddTable(tableId, type);
        } else if (ACTION_ON_TABLE_DELETE.equals(action)) {
            onDeleteTable(tableId, type);
        } else if (ACTION_ON_TABLE_UPDATE.equals(action)) {
            onUpdateTable(tableId, type);
        }
    }

    public void onAddTable(String tableId, int type) {

    }

    public void onUpdateTable(String tableId, int type) {

    }

    public void onDeleteTable(String tableId, int type) {

    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ON_TABLE_ADD);
        filter.addAction(ACTION_ON_TABLE_DELETE);
        filter.addAction(ACTION_ON_TABLE_UPDATE);
        return filter;
    }

    /**
     * Sends a table change broadcast.
     *
     * @param context
     * @param action
     * @param tableId
     * @param type
     */
    public static void sendBroadcast(Context context, String action, String tableId, int type) {
        // The intent names only an action, so any receiver registered with getIntentFilter in this
        // process can pick it up.
        Intent intent = new Intent(action);
        intent.putExtra("TableId", tableId);
        intent.putExtra("TableType", type);
        context.sendBroadcast(intent);
    }

}
