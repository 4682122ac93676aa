/*
 * Serializable bean with getters and setters only. It does no checks, so each field holds whatever
 * a caller or deserializer puts in.
 */
package com.torvator.offlinegambling.model.bean;

public class BoardBookItemBean extends BaseBean {
    public BoardBookItemBean() {

    }

    private String uid;
    private String senum;
    private String owner;
    /**
     * Stored as a double, so fractional amounts keep binary floating-point rounding.
     */
    private double wincoin;
    /**
     * Kept as a String here, while TableBookBean holds offlinekey as a long.
     */
    private String offlinekey;
    /**
     * Kept as an unparsed string.
     */
    private String dtime;

    /**
     * A caller narrowing an int to short keeps only the low 16 bits, e.g. 40000 becomes -25536.
     */
    private short pai1;
    private short pai2;
    private String paigg;
    private String nick;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSenum() {
        return senum;
    }

    public void setSenum(String senum) {
        this.senum = senum;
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

    public String getOfflinekey() {
        return offlinekey;
    }

    public void setOfflinekey(String offlinekey) {
        this.offlinekey = offlinekey;
    }


    public String getDtime() {
        return dtime;
    }

    public void setDtime(String dtime) {
        this.dtime = dtime;
    }

    public short getPai1() {
        return pai1;
    }

    public void setPai1(short pai1) {
        this.pai1 = pai1;
    }

    public short getPai2() {
        return pai2;
    }

    public void setPai2(short pai2) {
        this.pai2 = pai2;
    }

    public String getPaigg() {
        return paigg;
    }

    public void setPaigg(String paigg) {
        this.paigg = paigg;
    }


    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }
}
