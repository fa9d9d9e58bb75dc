package org.strongswan.android.puresight;

/**
 * Keeps the last registration error: its message and its result code.
 */
public class PS_Config
{
    private static PS_Config mInstance = null;

    private String mErrMsg = "";
    private int mCode = Constants.eSuccess;

    public static synchronized PS_Config getInstance()
    {
        if (mInstance == null)
            mInstance = new PS_Config();
        return mInstance;
    }

    public void errMsg(String errMsg)
    {
        mErrMsg = errMsg;
    }

    public void code(int code)
    {
        mCode = code;
    }
}
