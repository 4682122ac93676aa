package com.torvator.offlinegambling.model.bean;

import java.io.Serializable;

/**
 * 所有Bean对象的父类
 */
public class BaseBean implements Serializable {

}
