/*
 * Holds the start-page query response: a success flag and a config with a countdown and a list of
 * image and link entries. There are no setters, and unset fields read as false or null.
 */
package com.wellebex.bean;

import java.util.List;

/**
 * 动态启动页接口 product/gildata/startPageQuery.json 的返回
 */
public class DynamicStartPageBean {

    private boolean successful;
    private ConfigDatasBean configDatas;

    public boolean isSuccessful() {
        return successful;
    }

    public ConfigDatasBean getConfigDatas() {
        return configDatas;
    }

    public static class ConfigDatasBean {
        /**
         * 倒计时秒数
         */
        private String timeout;
        /**
         * Null when the response carries no list.
         */
        private List<DataBean> data;

        public String getTimeout() {
            return timeout;
        }

        public List<DataBean> getData() {
            return data;
        }

        /**
         * One start-page entry: its image file name and its link.
         */
        public static class DataBean {
            private String img_filename;
            private String link;

            public String getImg_filename() {
                return img_filename;
            }

            public String getLink() {
                return link;
            }
        }
    }
}
