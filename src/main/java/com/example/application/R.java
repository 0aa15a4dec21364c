package com.example.application;

/**
 * 资源管理类 - 包含所有应用资源的ID引用
 */
public final class R {
    
    /**
     * 主题样式
     */
    public static final class style {
        /** 应用全局主题 */
        public static final int AppTheme = 0x7F060000;
    }
    
    /**
     * 字符串资源
     */
    public static final class string {
        /** 应用名称 */
        public static final int app_name = 0x7F050000;
    }
    
    /**
     * 属性
     */
    public static final class attr {
    }
    
    /**
     * 可绘制资源
     */
    public static final class drawable {
        /** 应用启动图标 */
        public static final int ic_launcher = 0x7F020000;
    }
    
    /**
     * 布局文件
     */
    public static final class layout {
        /** 主界面布局 */
        public static final int activity_main = 0x7F030000;
        /** 悬浮窗布局 */
        public static final int float_window = 0x7F030001;
    }
    
    /**
     * ID资源
     */
    public static final class id {
        // 主界面控件ID
        /** 启动按钮 */
        public static final int btn_start   = 0x7F070000;
        /** 停止按钮 */
        public static final int btn_stop    = 0x7F070001;
        /** 关闭按钮（悬浮窗内） */
        public static final int btn_close   = 0x7F070002;
        
        // 悬浮窗控件ID
        /** 开始计时按钮 */
        public static final int btn_start_timer = 0x7F070004;
        /** 暂停计时按钮 */
        public static final int btn_pause_timer = 0x7F070005;
        /** 重置计时按钮 */
        public static final int btn_reset_timer = 0x7F070006;
        /** 时间显示文本 */
        public static final int tv_time         = 0x7F070003;
    }
    
    /**
     * 颜色资源
     */
    public static final class color {
        /** 主色调 */
        public static final int colorPrimary        = 0x7F040000;
        /** 主色调深色版 */
        public static final int colorPrimaryDark    = 0x7F040001;
        /** 强调色 */
        public static final int colorAccent         = 0x7F040002;
    }
}
