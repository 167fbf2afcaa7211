/*
 * Serializable set of browse query parameters with defaults: filters for mobile, safe, category,
 * holes, skin, gender and type, text and nickname search, and paging of 60 rows from page 1.
 */
package com.belberex.fih.common.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ScenarioBrowse implements Serializable {

    public int mobile = 1;
    public int safe = 1;
    public int cat = 0;

    public int holes = 100;
    public ArrayList<Integer> skin = new ArrayList<>();
    public ArrayList<Integer> gender = new ArrayList<>();

    public int stype = 0;

    public String search = "";
    public String nickname = "";
    public int page = 1;
    public int rows = 60;

    public int random = 0;
}
