/*
 * Serializable record of one scenario: id and title, ownership, favourite and access values, type,
 * hole count, size, tags, file, timestamps, folder, coords and origin fields.
 */
package com.belberex.fih.common.model;

import java.io.Serializable;

public class Scenario implements Serializable {

    public String scenarioId;
    public String scenarioTitle;

    public int isMine;
    public int isFav;
    public long dateAccess;

    public String stype;

    public int safe;
    public int holes;
    public int width;
    public int height;
    public String tags;

    public String filename;
    public long dateCreate;
    public long dateUpdate;
    public String date;

    public String folder;
    public String coords;

    public String server;
    public String source;
    public String nickname;
}
