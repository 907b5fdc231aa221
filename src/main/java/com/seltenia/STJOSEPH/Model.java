/*
 * Holds one list row as ten string cells, which are set in the constructor and can afterwards only
 * be read through the getters.
 */
package com.seltenia.STJOSEPH;

public class Model {

    private String Cell1;
    private String Cell2;
    private String Cell3;
    private String Cell4;
    private String Cell5;
    private String Cell6;
    private String Cell7;
    private String Cell8;
    private String Cell9;
    private String Cell10;

    /**
     * Each value is stored exactly as given, nulls included. LiveClass passes null for the last
     * three cells, so any code that reads them must allow for null.
     */
    public Model(String cell1, String cell2, String cell3, String cell4, String cell5, String cell6, String cell7, String cell8, String cell9, String cell10) {
        Cell1 = cell1;
        Cell2 = cell2;
        Cell3 = cell3;
        Cell4 = cell4;
        Cell5 = cell5;
        Cell6 = cell6;
        Cell7 = cell7;
        Cell8 = cell8;
        Cell9 = cell9;
        Cell10 = cell10;
    }

    public String getCell1() {
        return Cell1;
    }

    public String getCell2() {
        return Cell2;
    }

    public String getCell3() {
        return Cell3;
    }

    public String getCell4() {
        return Cell4;
    }

    public String getCell5() {
        return Cell5;
    }

    public String getCell6() {
        return Cell6;
    }

    public String getCell7() {
        return Cell7;
    }

    public String getCell8() {
        return Cell8;
    }

    public String getCell9() {
        return Cell9;
    }

    public String getCell10() {
        return Cell10;
    }
}
