/*
 * Serializable bean of getters and setters with no checks. Unlike BoardBookItemBean, it keeps
 * offlinekey as a long and adds an int offlineflag.
 */
package com.torvator.offlinegambling.model.bean;

public class TableBookBean extends BaseBean {
    public TableBookBean() {

    }



    /**
     * Primitive fields default to 0 and 0.0, and strings to null, until a setter or deserializer
     * fills them.
     */
    private int offlineflag;
    private String uid;
    private String owner;
    private double wincoin;
    /**
     * As a long, this key can hold a number such as 3000000000, which an int could not.
     */
    private long offlinekey;
    private String dtime;
    private String nick;


    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }


    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public double getWincoin() {
        return wincoin;
    }

    public void setWincoin(double wincoin) {
        this.wincoin = wincoin;
    }

    public long getOfflinekey() {
        return offlinekey;
    }

    public void setOfflinekey(long offlinekey) {
        this.offlinekey = offlinekey;
    }

    public String getDtime() {
        return dtime;
    }

    public void setDtime(String dtime) {
        this.dtime = dtime;
    }

    public int getOfflineflag() {
        return offlineflag;
    }

    public void setOfflineflag(int offlineflag) {
        this.offlineflag = offlineflag;
    }
    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
