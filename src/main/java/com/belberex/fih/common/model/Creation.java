/*
 * Plain record of one saved creation: id, file path and creation time.
 */
package com.belberex.fih.common.model;

public class Creation {
    public int id;
    public String path;
    public long dateCreate;
}
