// Stand-in for the wtlogin SDK's signature: the account it was issued for and its ticket.
package oicq.wlogin_sdk.request;

public class WUserSigInfo {
    public String account;
    public byte[] ticket;
}
