// Stand-in for the card reader SDK's certification authority public key record (com.bbpos.bbdevice,
// not served by any registry here). The app meets it only as the parameter type of the listener
// callbacks onReturnCAPKList and onReturnCAPKDetail, which it logs; the stand-in reader holds no
// key list and never makes those callbacks, so the type carries no members.
package com.bbpos.bbdevice;

public class CAPK {
}
