// Stand-in for the conference messaging library: answers a request; this stand-in sends no requests.
package com.zenvotro.gxo;

public interface GMS_MessageReplyer {
}
