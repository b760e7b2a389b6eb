// Part of the stand-in for the outside download library com.downloader: a holder of the app's
// shared download state (the id being merged, the quality-download flag and the change counter).
package com.downloader;

public class WorkingCon {
    private static final WorkingCon INSTANCE = new WorkingCon();

    private volatile int currentId;
    private volatile boolean mergCon;
    private volatile int changeId;

    private WorkingCon() {
    }

    public static WorkingCon getInstance() {
        return INSTANCE;
    }

    public int getCurrentId() {
        return currentId;
    }

    public void setCurrentId(int currentId) {
        this.currentId = currentId;
    }

    public boolean isMergCon() {
        return mergCon;
    }

    public void setMergCon(boolean mergCon) {
        this.mergCon = mergCon;
    }

    public int getChangeId() {
        return changeId;
    }

    public void setChangeId(int changeId) {
        this.changeId = changeId;
    }
}
