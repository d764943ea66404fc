package net.sf.meltalor.util.service.impl;

import java.io.Serializable;

/**
 * 指令树的一个结点
 *
 */
public class Command implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer commandId;

	private Integer parentId;

	//树的层次,根为1
	private int level;

	private String code;

	//别名,也是交给业务服务的指令
	private String aliasCode;

	private String bizCode;

	private String name;

	//1:交给业务处理 0:只显示帮助 空:继续查找下级指令
	private String send2Biz;

	//1:有状态的指令,以quit退出
	private String needQuit;

	//1:交给业务处理后仍停留在该指令
	private String reserved;

	//1:由业务处理.和..
	private String menuProxy;

	//参数的正则表达式,为空时不校验
	private String validate;

	private CommandStack commandStack;

	/**
	 * 参数是否合法
	 * @param text 交给业务处理的参数
	 * @return
	 */
	public boolean isValidate(String text) {
		return validate == null || text.matches(validate);
	}

	public Integer getCommandId() {
		return commandId;
	}

	public void setCommandId(Integer commandId) {
		this.commandId = commandId;
	}

	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getAliasCode() {
		return aliasCode;
	}

	public void setAliasCode(String aliasCode) {
		this.aliasCode = aliasCode;
	}

	public String getBizCode() {
		return bizCode;
	}

	public void setBizCode(String bizCode) {
		this.bizCode = bizCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSend2Biz() {
		return send2Biz;
	}

	public void setSend2Biz(String send2Biz) {
		this.send2Biz = send2Biz;
	}

	public String getNeedQuit() {
		return needQuit;
	}

	public void setNeedQuit(String needQuit) {
		this.needQuit = needQuit;
	}

	public String getReserved() {
		return reserved;
	}

	public void setReserved(String reserved) {
		this.reserved = reserved;
	}

	public String getMenuProxy() {
		return menuProxy;
	}

	public void setMenuProxy(String menuProxy) {
		this.menuProxy = menuProxy;
	}

	public void setValidate(String validate) {
		this.validate = validate;
	}

	public CommandStack getCommandStack() {
		return commandStack;
	}

	public void setCommandStack(CommandStack commandStack) {
		this.commandStack = commandStack;
	}
}
