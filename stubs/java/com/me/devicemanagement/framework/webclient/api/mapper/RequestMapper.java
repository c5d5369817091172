// Stand-in of the host server framework: the parsed description of an API request (which view it asks for).
package com.me.devicemanagement.framework.webclient.api.mapper;

public class RequestMapper {

    public static class Entity {

        public static class Request {

            private ViewConfiguration viewConfiguration;

            public Request() {
            }

            public Request(ViewConfiguration viewConfiguration) {
                this.viewConfiguration = viewConfiguration;
            }

            public ViewConfiguration getViewConfiguration() {
                return viewConfiguration;
            }

            public void setViewConfiguration(ViewConfiguration viewConfiguration) {
                this.viewConfiguration = viewConfiguration;
            }

            public static class ViewConfiguration {

                private String cvName;

                public ViewConfiguration() {
                }

                public ViewConfiguration(String cvName) {
                    this.cvName = cvName;
                }

                public String getCvName() {
                    return cvName;
                }

                public void setCvName(String cvName) {
                    this.cvName = cvName;
                }
            }
        }
    }
}
