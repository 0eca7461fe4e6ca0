/*
 * Numeric command and event codes for requests and pushes, grouped by range: 0x9000-based device
 * codes, 0x1000-based user requests in Users, 0x8000-based controls in Device, 0x2000-based pushes
 * in Push, and several literal series. Most are int, while CmdTask.cmdCode is a short, so an int
 * code above 0x7FFF changes sign when narrowed; for example, (short)0x9006 is -28666. Codes
 * derived from a base are compile-time constants and move together with that base.
 */
package com.lorleto.smartlock.task;

public class CommandCodes {
	
	/**
	 * Decimal 1000, which is 0x03E8, and not part of any hex series here.
	 */
	public static final int PUSH_BIND_DEVICE=1000;
	/**
	 * Narrowed to a short it stays -1, with the bit pattern 0xFFFF.
	 */
	public static final int APP_COMMAND_HEART=-1;
	public static final int DEVICE_COMMAND_BASE=0x9000;
	public static final int APP_MODIFY_DEVICE_COMMAND_BASE=0x2000;

	/**
	 * 0x05F5E100 is 100000000 in decimal, far outside the short range of cmdCode, so a cast would
	 * lose its upper bits.
	 */
	public static final int DEVICE_LOGIN=0x05F5E100;
	
	/**
	 * Series from DEVICE_COMMAND_BASE, from 0x9001 here up to 0x900C for APP_OPEN_DOOR.
	 * DEVICE_BIND is 0x9006, the same 16 bits as Users.DEVICE_BIND, but as an int it is 36870
	 * while that short is -28666, so == between them is false.
	 */
	public static final int DEVICE_UPDATE_USER_INFO=DEVICE_COMMAND_BASE+0x0001;
	public static final int DEVICE_REPLY=DEVICE_COMMAND_BASE+0x0003;
	public static final int DEVICE_UPLOAD_ACTION_LOG=DEVICE_COMMAND_BASE+0x0004;
	public static final int DEVICE_GET_USER=DEVICE_COMMAND_BASE+0x0005;	
	public static final int DEVICE_BIND=DEVICE_COMMAND_BASE+0x0006;	 
	public static final int DEVICE_ADD_USER=DEVICE_COMMAND_BASE+0x0007;	
	public static final int DEVICE_RESTORY_FACTORY=DEVICE_COMMAND_BASE+0x0008;
	public static final int DEVICE_UPLOAD_ERROR_LOG=DEVICE_COMMAND_BASE+0x0009;
	public static final int APP_OPEN_DOOR=DEVICE_COMMAND_BASE+0x000C;

	public static final int DEVICE_COMMAND_ADD_FINGERPRINT=0x0100;
	public static final int DEVICE_COMMAND_DEL_FINGERPRINT=0x0101;
	public static final int DEVICE_COMMAND_DEL_ALL_FINGERPRINT=0x0102;
	public static final int DEVICE_COMMAND_GET_ALL_FINGERPRINT_ID=0x0103;
	public static final int DEVICE_COMMAND_INPUT_FINGERPRINT=0x0104;
	public static final int DEVICE_COMMAND_ADD_PASSWORD=0x0200;
	public static final int DEVICE_COMMAND_DEL_PASSWORD=0x0201;
	public static final int DEVICE_COMMAND_DEL_ALL_PASSWORD=0x0202;
	public static final int DEVICE_COMMAND_GET_ALL_PASSWORD_ID=0x0203;
	public static final int DEVICE_COMMAND_MODIFY_PASSWORD=0x0204;
	/**
	 * Declared out of order: 0x0302 comes before 0x0300, 0x0301 and 0x0303, though all four values
	 * are distinct.
	 */
	public static final int DEVICE_COMMAND_RECOVERY_SETTING	=0x0302;
	public static final int DEVICE_COMMAND_SYNCHRONOUS_TIME		=0x0300;
	public static final int DEVICE_COMMAND_GET_RECORD		=0x0301;
	public static final int DEVICE_COMMAND_SET_LIGHT_BIT		=0x0303;

	/**
	 * (short)0x8000 is -32768, the lowest short value.
	 */
	public static final short DEVICE_COMMAND_APP_CTRL_BASE = (short)0x8000;
	/**
	 * Non-static inner class used only to group constants; compile-time constants are allowed in
	 * it, and no instance is needed to read them.
	 */
	public class Device{
		/**
		 * -32768 + 1 = -32767 is a constant that fits a short, so no cast is needed, and its 16
		 * bits are 0x8001. The same holds up to 0x800D for APP_SET_DEVICE_ATTRIBUTE, with 0x8008
		 * declared last.
		 */
		public static final short OPEN_DOOR = DEVICE_COMMAND_APP_CTRL_BASE+1;
		public static final short APP_MODIFY_OPEN_PWD = DEVICE_COMMAND_APP_CTRL_BASE+7;
		public static final short APP_MODITY_OPEN_WAY_NAME = DEVICE_COMMAND_APP_CTRL_BASE+9;
		public static final short APP_DELETE_DEVICE_USER = DEVICE_COMMAND_APP_CTRL_BASE+10;
		public static final short APP_ENABLE_SNAP_PHOTOGRAPHY = DEVICE_COMMAND_APP_CTRL_BASE+11;
		public static final short APP_ENABLE_REMOTE_OPEN = DEVICE_COMMAND_APP_CTRL_BASE+12;
		public static final short APP_SET_DEVICE_ATTRIBUTE = DEVICE_COMMAND_APP_CTRL_BASE+13;
		public static final short APP_ADD_DEVICE_USER = DEVICE_COMMAND_APP_CTRL_BASE+8;
	}
	
	/**
	 * Literal values that are not derived from DEVICE_COMMAND_PUSH_BASE, although they lie just
	 * above it, from 0x6001 to 0x6006.
	 */
	public static final int DEVICE_COMMAND_OPEN_LOCK= 0x6001;// 打开设备.
	public static final int DEVICE_COMMAND_UNBIND_DEVICE= 0x6002;//  Unbind device.
	public static final int DEVICE_COMMAND_MODIFY_LOOK_PWD= 0x6006;//修改设备锁屏密码.
	public static final int DEVICE_COMMAND_MODIFY_VILIDITY= 0x6003;//修改锁屏与密码有效期之间-间隔时间.
	public static final int DEVICE_COMMAND_RESTORE_FACTORY= 0x6005;//恢复出厂设置
	public static final int DEVICE_COMMAND_ADD_USER= 0x6004;//添加用户

	/**
	 * 0x700 to 0x703 are in the 0x0700 range, not the 0x7000 base below, and their declared order
	 * differs from their value order.
	 */
	public static final int DEVICE_APP_COMMAND_DEL_PASSWORD = 0x700;
	public static final int DEVICE_APP_COMMAND_DEL_FINGERPRINT = 0x702;
	public static final int DEVICE_APP_COMMAND_DEL_ALL_PASSWORD = 0x701;
	public static final int DEVICE_APP_COMMAND_DEL_ALL_FINGERPRINT = 0x703;
	 

	public static final int DEVICE_COMMAND_PUSH_BASE= 0x6000;//上送事件
	public static final int DEVICE_COMMAND_APP_OPEN_WAY_BASE=0x7000;//App 开门方式基本功能
	/**
	 * Event codes 0x400 to 0x407, one per event.
	 */
	public static final int DEVICE_COMMAND_PUSH_INPUT_PWD_FINGERPRINT=0x400;//输入密码与指纹,上送事件
	public static final int DEVICE_COMMAND_PUSH_INFRARED_ALARM=0x401;//红外报警,上送事件
	public static final int DEVICE_COMMAND_PUSH_LOCK_STATE_ALARM=0x402;//锁状态报警,上送事件
	public static final int DEVICE_COMMAND_PUSH_LOW_BATTRY_ALARM=0x403;//低电量报警,上送事件
	public static final int DEVICE_COMMAND_PUSH_TAMPER_ALARM=0x404;//防撬报警,上送事件
	public static final int DEVICE_COMMAND_PUSH_FINGERINPUT_ALARM=0x405;//输入触发报警,上送事件
	public static final int DEVICE_COMMAND_PUSH_PASSWORD_ALARM=0x406;//输入密码报警,上送事件
	public static final int DEVICE_COMMAND_PUSH_MCU_WAKEUP=0x407;//MCU唤醒

	/**
	 * 0x7000 + 0x1 = 0x7001, running up to 0x7007 for DEVICE_PUSH_COMMAND_MODIFY_PWD.
	 */
	public static final int DEVICE_PUSH_COMMAND_ADD_P_USER= DEVICE_COMMAND_APP_OPEN_WAY_BASE + 0x1;//添加远程用户
	public static final int DEVICE_PUSH_COMMAND_DEL_P_USER= DEVICE_COMMAND_APP_OPEN_WAY_BASE + 0x2;//删除远程用户
	public static final int DEVICE_PUSH_COMMAND_DEL_LOCAL_USER= DEVICE_COMMAND_APP_OPEN_WAY_BASE + 0x3;//删除本地用户
	public static final int DEVICE_PUSH_COMMAND_MODIFY_LOCAL= DEVICE_COMMAND_APP_OPEN_WAY_BASE + 0x4;//修改本地密码
	public static final int DEVICE_PUSH_COMMAND_DEL_PWD= DEVICE_COMMAND_APP_OPEN_WAY_BASE + 0x5;//删除密码
	public static final int DEVICE_PUSH_COMMAND_UNBIND= DEVICE_COMMAND_APP_OPEN_WAY_BASE + 0x6;//解绑
	public static final int DEVICE_PUSH_COMMAND_MODIFY_PWD= DEVICE_COMMAND_APP_OPEN_WAY_BASE + 0x7;//修改密码
	
	public static class Users{
		/**
		 * 0x1000 = 4096; each code below is this base plus an offset, so LOGIN, for example, is
		 * 0x1001.
		 */
		public static final short APP_COMMAND_BASE=0x1000;
		/**
		 * 004, 005, 006 and 002 are octal literals. With digits under 8 they equal the same
		 * decimal and hex value, but an octal 010 would be 8, not 0x10.
		 */
		public static final short EDIT_PASSWORD=APP_COMMAND_BASE+004;//修改密码
		public static final short FORGET_PASSWORD=APP_COMMAND_BASE+005;//忘记密码
		public static final short GET_USER=APP_COMMAND_BASE+0x8;//获取用户资料
		public static final short GET_DEVIES=APP_COMMAND_BASE+006;//获取绑定设备列表
		/**
		 * 0x9006 is 36870, above the short maximum of 32767, so the cast is required and stores
		 * -28666.
		 */
		public static final short DEVICE_BIND=(short)0x9006;//绑定设备
		public static final short GET_ACTION_LOG=APP_COMMAND_BASE+0x7;//获取操作记录.
		public static final short REGISTER=APP_COMMAND_BASE+0x3;//注册
		public static final short GET_ALARM_LOG=APP_COMMAND_BASE+0x12;//获取报警信息记录.
		public static final short APP_CHECK_VERSION=APP_COMMAND_BASE+0x18;//检测升级信息
		public static final short LOGIN=APP_COMMAND_BASE+0x001;//登录,Login command.
		public static final short APP_VIDEO_LOGOUT=APP_COMMAND_BASE+0x24;//视频退出
		/**
		 * The hex offsets go from 0x19 straight to 0x20, so 0x1019 is followed by 0x1020 and
		 * 0x101A to 0x101F carry no Users code.
		 */
		public static final short APP_DEL_REMOTE_TEMP_PASSWORD=APP_COMMAND_BASE+0x20;//删除远程授权临时密码
		public static final short APP_ADD_REMOTE_TEMP_PASSWORD=APP_COMMAND_BASE+0x19;//添加远程授权临时密码
		public static final short APP_GET_REMOTE_TEMP_PASSWORD=APP_COMMAND_BASE+0x22;//获取远程授权临时密码
		public static final short APP_CHANGE_TYPE=APP_COMMAND_BASE+0x26;//修改锁类型
		public static final short APP_MODIFY_REMOTE_TEMP_PASSWORD=APP_COMMAND_BASE+0x21;//修改远程授权临时密码
		public static final short APP_VIDEO_LOGIN=APP_COMMAND_BASE+0x23;//视频登陆
		public static final short LOGOUT=APP_COMMAND_BASE+002;//退出登录,Logout command.
		public static final short APP_GET_PHOTO=APP_COMMAND_BASE+0x11;//获取源直播图片

		public static final short APP_AUTH_CODE=APP_COMMAND_BASE+0x13;//远程授权的二维码链接
		public static final short APP_CLEAR_LOG=APP_COMMAND_BASE+0x25;//清除用户日志
		/**
		 * Shares its comment with APP_ADD_LOCK_USER and ADD_USER_TO_LOCK, but the three values
		 * differ: 0x100C, 0x100B and 0x1009.
		 */
		public static final short APP_DELETE_USER_LOCK=APP_COMMAND_BASE+0x0C;//远程开锁用户管理添加和删除用户
		public static final short APP_DIVERT_USER=APP_COMMAND_BASE+0x16;//修改锁的所属用户

		public static final short APP_ADD_LOCK_USER=APP_COMMAND_BASE+0x0B;//远程开锁用户管理添加和删除用户
		public static final short APP_GET_NATIVE_USER=APP_COMMAND_BASE+0x10;//获取锁的用户资料（远程开锁用户管理）
		public static final short APP_RENAME_DEVICE=APP_COMMAND_BASE+0x0E;//锁设备重命名 
		public static final short APP_SET_REMOTE_OPEN=APP_COMMAND_BASE+0x0F;//开启或关闭远程开锁功能（远程开锁用户管理）
		public static final short ADD_USER_TO_LOCK=APP_COMMAND_BASE+0x09;//远程开锁用户管理添加和删除用户
		public static final short MODIFY_USER_LOCK=APP_COMMAND_BASE+0x0A;//修改用户锁的名字（远程开锁用户管理）
		public static final short APP_UNBIND_DEVICE=APP_COMMAND_BASE+0x0D;//解绑锁设备 
		public static final short APP_UPLOAD_USER_ACTION_LOG=APP_COMMAND_BASE+0x17;//上传用户操作日志
		public static final short APP_MODIFY_USER_HEAD_URL = APP_COMMAND_BASE+0x15;//更新用户头像
		public static final short APP_MODIFY_USER_NAME = APP_COMMAND_BASE+0x14;//更新用户名字

	}
	
	public static class Push{
		/**
		 * Literals from 0x2001 to 0x2006, with no 0x2004; from 0x2007 on, the codes are
		 * APP_MODIFY_DEVICE_COMMAND_BASE plus an offset.
		 */
		public static final int APP_ADD_DEVICE=0x2001;//添加设备
		public static final int APP_MODIFY_DEVICE_NAME=0x2002;//修改设备名称
		public static final int APP_DEL_DEVICE_USER=0x2003;//删除添加的用户
		public static final int RESTORE_FACTORY_SETTINGS = 0x2005;//恢复出厂设置
		public static final int APP_DEVICE_ALARM = 0x2006;// 设备报警信息.

	      
	    // Uploading the fingerprint status.
		public static final int APP_DEVICE_FINGERPRINT_STATUS= APP_MODIFY_DEVICE_COMMAND_BASE+0x7;//上報指纹的状态.
		/**
		 * Continues the literal series above: 0x2008 here, up to 0x2012 for
		 * APP_PUSH_ANYCHAT_LOGOUT.
		 */
		public static final int APP_DEVICE_ONLINE_STATE=APP_MODIFY_DEVICE_COMMAND_BASE+0x8;//获取设备的在线状态.
		/**
		 * Decimal 9 gives the same 0x2009 that 0x9 would.
		 */
		public static final int APP_DEVICE_OPERATION_LOG=APP_MODIFY_DEVICE_COMMAND_BASE+9;//设备操作返回日志.
		public static final int APP_DEVICE_ADD_DEL_USER_BY_DEVICE=APP_MODIFY_DEVICE_COMMAND_BASE+0XA;//添加或删除用户.
		public static final int APP_DEVICE_SYNCHRONOUS_BATTERY=APP_MODIFY_DEVICE_COMMAND_BASE+0XB;//同步电池状态.
		public static final int APP_REPEAT_LOGIN=APP_MODIFY_DEVICE_COMMAND_BASE+0xC;//在其他地方账号登陆或退出.
		public static final int APP_PUSH_OPERATOR_FAIL=APP_MODIFY_DEVICE_COMMAND_BASE+0xD;//操作失败此功能.
		public static final int APP_PUSH_SOFTWARE_UPDATEGRATE_STATE=APP_MODIFY_DEVICE_COMMAND_BASE+0xE;//软件升级状态(主控或显控升级失败或者成功)

		/**
		 * 0x2000 + 0xF = 0x200F; the uppercase 0X prefix means the same as 0x.
		 */
		public static final int APP_PUSH_ADD_SUB_USER = APP_MODIFY_DEVICE_COMMAND_BASE+0XF;//添加子用户
		public static final int APP_PUSH_DELETE_SUB_USER = APP_MODIFY_DEVICE_COMMAND_BASE+0X10;//删除子用户
		public static final int APP_PUSH_MODIFTY_ATTRIBUTE = APP_MODIFY_DEVICE_COMMAND_BASE+0X11;//修改子用户属性
		public static final int APP_PUSH_ANYCHAT_LOGOUT = APP_MODIFY_DEVICE_COMMAND_BASE+0X12;//匿名用户退出

		/**
		 * 0x1000000 is 16777216, outside the short range, unlike the other Push codes.
		 */
		public static final int APP_MODIFY_OPEN_LOCK_PWD = 0x1000000;//修改开门密码.	

	}
}
