// Stand-in for the OffersRing SDK (not the real library): a request with only the builder
// setters this app chains. The values are ignored.
package com.orsdk.offersrings.appwall;

public class AppWallAdsRequest {

    private AppWallAdsRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder setAppWallType(int type) {
            return this;
        }

        public Builder setNumberOfAds(int count) {
            return this;
        }

        public Builder setMainColor(String color) {
            return this;
        }

        public Builder setButtonBackgroundColors(String color, String pressedColor) {
            return this;
        }

        public Builder setButtonTextColors(String color, String pressedColor) {
            return this;
        }

        public Builder setBackgroundColor(String color) {
            return this;
        }

        public Builder setAdDividerWidth(int width) {
            return this;
        }

        public Builder setMarginWidth(int width) {
            return this;
        }

        public Builder setBorderWidth(int width) {
            return this;
        }

        public Builder setAdBackgroundColor(String color) {
            return this;
        }

        public AppWallAdsRequest build() {
            return new AppWallAdsRequest();
        }
    }
}
