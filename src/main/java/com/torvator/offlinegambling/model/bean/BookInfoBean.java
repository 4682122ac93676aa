/*
 * Holds one month's ledger as parsed from the server: win, lose and total amounts plus the list of
 * individual game records. Each record is an Item that can be passed in a Parcel. hasData lets a
 * screen decide whether there is anything to list.
 */
package com.torvator.offlinegambling.model.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个月的账本: 总输赢(单位为分)和每一场的记录
 */
public class BookInfoBean extends BaseBean {
    private double win;
    private double lose;
    private double total;
    /**
     * Starts as an empty list so that an object built without this field reads as having no data
     * rather than failing.
     */
    private List<Item> gameInfoList = new ArrayList<Item>();

    /**
     * False both when the list is null, which a parser can leave behind, and when it is empty, so
     * callers need only this one check.
     */
    public boolean hasData() {
        return gameInfoList != null && !gameInfoList.isEmpty();
    }

    public List<Item> getGameInfoList() {
        return gameInfoList;
    }

    public double getWin() {
        return win;
    }

    public double getLose() {
        return lose;
    }

    public double getTotal() {
        return total;
    }

    /**
     * 一场游戏的记录
     */
    public static class Item extends BaseBean implements Parcelable {
        /** 场次标识 */
        private String offlinekey;
        /** 时间 */
        private String dtime;
        /** 输赢, 单位为分 */
        private double wincoin;

        public Item() {
        }

        /**
         * Reads offlinekey, dtime and then wincoin, the same order writeToParcel uses; the amount
         * is read as a double to keep fractional values.
         */
        protected Item(Parcel in) {
            offlinekey = in.readString();
            dtime = in.readString();
            wincoin = in.readDouble();
        }

        /**
         * Write order here must stay in step with the Parcel constructor above.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(offlinekey);
            dest.writeString(dtime);
            dest.writeDouble(wincoin);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        public String getOfflinekey() {
            return offlinekey;
        }

        public String getDtime() {
            return dtime;
        }

        public double getWincoin() {
            return wincoin;
        }
    }
}
