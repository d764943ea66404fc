package net.sf.meltalor.service.tool.impl.process;

/**
 * 人物信息(T_PERSON)
 */
public class Person {
	private String name;
	private String resume;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResume() {
		return resume;
	}

	public void setResume(String resume) {
		this.resume = resume;
	}

	public String toString() {
		return "[" + name + "]\r\n" + resume;
	}
}
