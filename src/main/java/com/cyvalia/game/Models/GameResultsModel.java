/*
 * Mutable holder for one game's result row: name and id, two result strings, a time, and the play
 * start and end times, all kept as strings. Every field starts as null and changes only through
 * its setter, so a value that was never set reads back as null.
 */
package com.cyvalia.game.Models;

public class GameResultsModel {

    private String Gamename;
    private String gameid;
    private String result;
    private String result2;
    private String time;
    private String PlayStartTime;
    private String PlayEndTime;

    public String getGamename() { return Gamename; }
    public void setGamename(String gamename) { Gamename = gamename; }

    public String getGameid() { return gameid; }
    public void setGameid(String gameid) { this.gameid = gameid; }

    public String getResult() { return result; }
    public void setResult(String result) { this.result = result; }

    public String getResult2() { return result2; }
    public void setResult2(String result2) { this.result2 = result2; }

    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }

    public String getPlayStartTime() { return PlayStartTime; }
    public void setPlayStartTime(String playStartTime) { PlayStartTime = playStartTime; }

    public String getPlayEndTime() { return PlayEndTime; }
    public void setPlayEndTime(String playEndTime) { PlayEndTime = playEndTime; }
}
