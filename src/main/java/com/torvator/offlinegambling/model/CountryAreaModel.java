/*
 * Plain holder for a country or region name, its phone area code and the letter used to group it
 * in a sorted list; the values are only stored and read back through the getters and setters.
 */
package com.torvator.offlinegambling.model;

/**
 * 国家或地区及其电话区号
 */
public class CountryAreaModel {
    private String country;
    private String areaNum;
    /** 拼音首字母, 非字母为 "#" */
    private String sortLetters;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAreaNum() {
        return areaNum;
    }

    public void setAreaNum(String areaNum) {
        this.areaNum = areaNum;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
