App({});
Page('index',{data:{title:'News 1.0.0'},render:function(d){return '<b>'+d.title+'</b>'}});
