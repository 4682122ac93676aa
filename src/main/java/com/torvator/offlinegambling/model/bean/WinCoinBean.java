/*
 * Summary of a user's results: number of games, biggest single win and win rate.
 */
package com.torvator.offlinegambling.model.bean;

/**
 * 战绩统计
 */
public class WinCoinBean extends BaseBean {
    /** 局数 */
    private int recordcount;
    /** 最高赢取 */
    private double maxwin;
    /** 胜率 */
    private String rate;

    public int getRecordcount() {
        return recordcount;
    }

    public double getMaxwin() {
        return maxwin;
    }

    public String getRate() {
        return rate;
    }
}
