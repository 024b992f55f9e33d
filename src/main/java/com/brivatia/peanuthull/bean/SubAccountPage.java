/*
 * Nests the page under data and reuses SubAccount.DataBean for its items, so both shapes yield the
 * same account entries; if data is missing, getData returns null.
 */
package com.brivatia.peanuthull.bean;

import java.util.List;

/**
 * 子帐号分页列表(旧版接口的形状:data.page、data.pagecount、data.list)
 */
public class SubAccountPage {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private int page;
        private int pagecount;
        private List<SubAccount.DataBean> list;

        public int getPage() {
            return page;
        }

        public int getPagecount() {
            return pagecount;
        }

        public List<SubAccount.DataBean> getList() {
            return list;
        }
    }
}
