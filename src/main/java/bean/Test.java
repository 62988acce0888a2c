/*
 * Holds only a test's name, read through getTestnm.
 */
package bean;

/* 一项阶段测试 */
public class Test {
	private String testnm;

	public String getTestnm() {
		return testnm;
	}
}
