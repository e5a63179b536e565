/*
 * Mirrors a business-licence recognition result: a direction value, a log id, a result count and a
 * WordsResultBean with fourteen entries. Each entry is a small class pairing the recognised words
 * with a location of four integers. All fields are private and no accessors or constructors are
 * declared, so values can only be set and read reflectively. Every entry declares its own
 * LocationBean, so the fourteen location types share a shape but not a type.
 */
package com.obnoza.client.bean.bd;

/**
 * 营业执照
 */
public class BusinessLicenseBean {

    /**
     * Boxed types are used throughout. A missing value stays null instead of defaulting to 0, and
     * unboxing it into an int throws NullPointerException.
     */
    private Integer direction;
    private Long log_id;
    private Integer words_result_num;
    /**
     * Null until populated, and each of its fourteen entries may also be null independently.
     */
    private WordsResultBean words_result;


    public static class WordsResultBean {

        /**
         * Field names are Chinese identifiers equal to their class names without the Bean suffix.
         * A name-based mapper would need keys spelled exactly this way.
         */
        private 单位名称Bean 单位名称;
        private 法人Bean 法人;
        private 社会信用代码Bean 社会信用代码;
        private 地址Bean 地址;
        private 有效期Bean 有效期;
        private 注册资本Bean 注册资本;
        private 组成形式Bean 组成形式;
        private 证件编号Bean 证件编号;
        private 登记机关Bean 登记机关;
        private 类型Bean 类型;
        private 经营范围Bean 经营范围;
        private 成立日期Bean 成立日期;
        private 税务登记号Bean 税务登记号;
        private 实收资本Bean 实收资本;

        public static class 单位名称Bean {

            /**
             * location and words are filled independently, so words may be present with a null
             * location and vice versa.
             */
            private LocationBean location;
            private String words;

            /**
             * This LocationBean, nested inside 单位名称Bean, is a distinct type from the one in
             * 法人Bean. A helper written for one cannot accept another without conversion.
             */
            public static class LocationBean {

                /**
                 * If the four values form a box as their names read, top 40 with height 30 puts
                 * the bottom edge at 70, and left 120 with width 300 puts the right edge at 420.
                 */
                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        public static class 法人Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        public static class 社会信用代码Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        public static class 地址Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        public static class 有效期Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        public static class 注册资本Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        public static class 组成形式Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        public static class 证件编号Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        public static class 登记机关Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        public static class 类型Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        /**
         * 经营范围 is held as a single words string, and nothing splits it into lines or items.
         */
        public static class 经营范围Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        public static class 成立日期Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        public static class 税务登记号Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }

        /**
         * Last of the fourteen entries. Adding a fifteenth means declaring a new class with its
         * own LocationBean, plus a field in WordsResultBean.
         */
        public static class 实收资本Bean {

            private LocationBean location;
            private String words;

            public static class LocationBean {

                private Integer top;
                private Integer left;
                private Integer width;
                private Integer height;
            }
        }
    }
}
