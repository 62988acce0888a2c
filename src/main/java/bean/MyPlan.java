/*
 * Read-only holder of one exercise's fields. It has no setters or constructor, so the values are
 * filled from outside the class.
 */
package bean;

/* 训练动作，字段名即服务器 JSON 的键 */
public class MyPlan {
	private String sportnm;
	private String sportdesc;
	/* "0" 倒计时，"1" 音乐 */
	private String sporttyp;
	/* 倒计时毫秒数 */
	private int countdown;
	private String musicnm;
	/* 动画文件名 */
	private String sportanimate;

	public String getSportnm() {
		return sportnm;
	}

	public String getSportdesc() {
		return sportdesc;
	}

	public String getSporttyp() {
		return sporttyp;
	}

	public int getCountdown() {
		return countdown;
	}

	public String getMusicnm() {
		return musicnm;
	}

	public String getSportanimate() {
		return sportanimate;
	}
}
