$(function () { $("body").append("<h1>" + document.title + "</h1>"); });
