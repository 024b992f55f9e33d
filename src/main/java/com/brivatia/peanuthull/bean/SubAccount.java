/*
 * Read-only page shape: the fields have no setters, so only reflection, for example a JSON parser,
 * can fill them. DataBean is also reused for SubAccountPage's list items.
 */
package com.brivatia.peanuthull.bean;

import java.util.List;

/**
 * 子帐号分页列表
 */
public class SubAccount {
    private List<DataBean> data;
    private int totalPage;

    public List<DataBean> getData() {
        return data;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public static class DataBean {
        private String account;
        private String userid;

        public String getAccount() {
            return account;
        }

        public String getUserid() {
            return userid;
        }
    }
}
