/*
 * Each constant pairs a label string with an integer type. The login and exeTcp constants carry
 * type 0, and every other constant carries type 1.
 */
package com.selrador.dbsk;

public enum OperateEnum {
    login("登录", 0),
    exeTcp("exeTcp",0),
    connect("连接", 1),
    query("查询", 1),
    insert("插入", 1),
    update("更新", 1),
    delete("删除", 1),
    insertMany("批量插入", 1),
    customerSql("sql", 1),
    beginTrans("开始事务", 1),
    commitTrans("提交事务", 1),
    rollbackTrans("回滚事务", 1),
    operateList("批量操作", 1);

    OperateEnum(String name, int type) {
        this.name = name;
        this.type = type;
    }

    private String name;
    private int type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    /**
     * The setters change the shared constant itself, so a new value is seen everywhere that
     * constant is used.
     */
    public void setType(int type) {
        this.type = type;
    }
}
