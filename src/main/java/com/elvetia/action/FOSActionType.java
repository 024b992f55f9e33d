/*
 * Six action types, each holding a numeric id from getActionID; getActionTip indexes one shared
 * four-entry tip array, so only indexes 0 to 3 are valid.
 */
package com.elvetia.action;

public enum FOSActionType {

    /**
     * 眨眨眼，向左转头，向右转头，点点头
     */
    ACTION1(0),
    ACTION2(3),
    ACTION3(5),
    ACTION4(9),
    ACTION5(11),
    ACTION6(13);

    private String[] tips = {"请眨眼",
            "请缓慢向左转头",
            "请缓慢向右转头",
            "请缓慢点头"};

    private int actionId;

    FOSActionType(int id) {
        this.actionId = id;
    }

    public int getActionID() {
        return actionId;
    }

    public String getActionTip(int index) {
        return tips[index];
    }
}
