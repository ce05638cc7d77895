package Authorize;

import java.io.Serializable;

/**
 * One entry of the authorization cache or the local list, stored by AuthorizeSerializeUtil.
 * status: 0 Accepted, 1 Blocked, 2 Expired, 3 Invalid, 4 ConcurrentTx, 5 no store or no entry.
 * expiryDate: "" (never expires) or yyyy-MM-dd'T'HH:mm:ss'Z'. parentIdTag: "" or the tag.
 */
public class IdTagInfoObject implements Serializable {
	private static final long serialVersionUID = 1L;

	int status;
	String parentIdTag;
	String expiryDate;

	public IdTagInfoObject() {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getParentIdTag() {
		return parentIdTag;
	}

	public void setParentIdTag(String parentIdTag) {
		this.parentIdTag = parentIdTag;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
}
