package com.zallavel.sdkpay.pay;

import java.util.ArrayList;
import java.util.List;

public class PayConfig {
    public List<String> inAppIds = new ArrayList<>();
    public List<String> subIds;
    // the pay platform server's address, ending in /
    public String serverUrl;
}
