package obvetor.ejb;

import java.net.InetAddress;
import java.util.Random;

import javax.transaction.xa.Xid;

public class EjbXid implements Xid {

	byte[] gtx;
	// just use branch ID 1.
	byte[] bid;
	int branchNum = 1;
	static byte[] localhost = null;
	boolean rollbackOnly = false;

	// we just use a PRNG for our GTX
	static Random rand = new Random();

	void appendLong(byte[] beingWritten, long toAppend, int offset, int len) {
		int pos = offset;
		for (; len-- > 0;) {
			beingWritten[pos++] = (byte) (toAppend % 256);
			toAppend /= 256;
		}
	}

	public EjbXid() {
		byte[] thName = Thread.currentThread().getName().getBytes();
		int pos;
		byte[] thData = new byte[4];
		if (localhost == null) {
			synchronized (this) {
				if (localhost == null) {
					try {
						localhost = InetAddress.getLocalHost().getAddress();
					} catch (Exception e) {
						// no local address available: fall back to 127.0.0.1
						localhost = new byte[4];
						localhost[0] = 127;
						localhost[1] = 0;
						localhost[2] = 0;
						localhost[3] = 1;
					}
				}
			}
		}


		rand.nextBytes(thData);
		// Format, in 64 bytes:
		// host network address, followed by 4 random bytes
		// current time in millis (8 bytes), written over the random bytes
		// thread name (as much as fits)
		// the rest random
		gtx = new byte[64];
		int n_last = 0;
		pos = localhost.length;
		System.arraycopy(localhost, 0, gtx, n_last, pos);
		n_last += pos;
		pos = thData.length;
		System.arraycopy(thData, 0, gtx, n_last, pos);
		appendLong(gtx, System.currentTimeMillis(), n_last, 8);
		n_last += 8;
		pos = Math.min(thName.length, gtx.length - n_last);
		System.arraycopy(thName, 0, gtx, n_last, pos);
		n_last += pos;
		thData = new byte[gtx.length - n_last];
		rand.nextBytes(thData);
		System.arraycopy(thData, 0, gtx, n_last, thData.length);

		bid = new byte[4];
		appendLong(bid, branchNum, 0, 4);

	}


	public int getFormatId() {
		return 0x44; // 'D'
	}


	public byte[] getGlobalTransactionId() {
		return gtx;
	}


	public byte[] getBranchQualifier() {
		return bid;
	}


	public void setRollbackOnly(boolean rollback) {
		rollbackOnly = rollback;
	}


	public boolean getRollbackOnly() {
		return rollbackOnly;
	}

}
