package com.selvalix.family;

import java.util.Comparator;

class ShareContact {

    private final String name;
    private final String phone;

    ShareContact(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    static class NameComparator implements Comparator<ShareContact> {
        @Override
        public int compare(ShareContact a, ShareContact b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    }
}
